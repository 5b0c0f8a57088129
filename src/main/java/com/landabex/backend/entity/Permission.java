/*
 * Maps one row of permissions: a page or feature key such as PAGE_DASHBOARD, with its Arabic label
 * for the user-management screen. The key is unique; users hold permissions through the
 * user_permissions join table.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "permissions")
public class Permission {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Stored as permission_key, since KEY is a reserved word in SQL. */
    @Column(name = "permission_key", nullable = false, unique = true, length = 100)
    private String key;

    @Column(name = "ar_translation", length = 255)
    private String arTranslation;

    public Permission(String key, String arTranslation) {
        this.key = key;
        this.arTranslation = arTranslation;
    }

}
