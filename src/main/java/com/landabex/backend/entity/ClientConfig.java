/*
 * Maps one row of client_configs: the configuration stored for one client build, looked up by its
 * unique client code, with the configuration itself kept as JSON text.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "client_configs")
public class ClientConfig {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "client_code", nullable = false, unique = true, length = 100)
    private String clientCode;

    /** The configuration as JSON text. */
    @Column(name = "config_json", columnDefinition = "TEXT")
    private String configJson;

}
