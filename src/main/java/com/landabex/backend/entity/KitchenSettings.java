/*
 * Maps the single row (id 1) of kitchen_settings: whether the restaurant Kitchen Display is on.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "kitchen_settings")
public class KitchenSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(nullable = false)
    private boolean enabled;

}
