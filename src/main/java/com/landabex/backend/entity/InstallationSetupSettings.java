/*
 * Maps the single row (id 1) of installation_setup_settings: whether the first-run setup is
 * completed, the base currency chosen there, and the store's name and contact details printed on
 * invoices.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "installation_setup_settings")
public class InstallationSetupSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(nullable = false)
    private boolean completed;

    @Column(name = "base_currency", length = 10)
    private String baseCurrency;

    @Column(name = "app_name", length = 200)
    private String appName;

    @Column(length = 40)
    private String phone;

    @Column(length = 300)
    private String address;

    @Column(length = 40)
    private String phone2;

    @Column(name = "tax_number", length = 60)
    private String taxNumber;

    public InstallationSetupSettings(Long id, boolean completed, String baseCurrency, String appName) {
        this.id = id;
        this.completed = completed;
        this.baseCurrency = baseCurrency;
        this.appName = appName;
    }

}
