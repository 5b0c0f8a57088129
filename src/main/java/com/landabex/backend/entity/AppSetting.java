/*
 * Maps one row of app_settings: a free-form key/value pair keyed by the setting name, used for
 * small settings and one-time run markers. The value column was widened to 512 characters by
 * migration V47.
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
@Table(name = "app_settings")
public class AppSetting {

    /** A natural key with no generated value: the setting name. */
    @Id
    @Column(name = "setting_key", length = 100)
    private String key;

    @Column(name = "setting_value", length = 512)
    private String value;

    public AppSetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
