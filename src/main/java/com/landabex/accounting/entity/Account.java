/*
 * Maps one row of acc_accounts: a chart-of-accounts node with a unique code, Arabic and English
 * names, an account type and an optional parent. System accounts are seeded by
 * ChartOfAccountsSeeder; an inactive account stays in the table but drops out of the active
 * listings.
 */
package com.landabex.accounting.entity;

import com.landabex.accounting.enums.AccountType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "acc_accounts")
@Getter
@Setter
@NoArgsConstructor
public class Account {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Chart code such as "1100" or "3150"; unique across the chart. */
    @Column(nullable = false, unique = true, length = 20)
    private String code;

    @Column(name = "name_ar", nullable = false, length = 200)
    private String nameAr;

    @Column(name = "name_en", nullable = false, length = 200)
    private String nameEn;

    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20)
    private AccountType type;

    /** Header account this one rolls up into. Null for a top-level header. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private Account parent;

    /** True for accounts the seeder owns. */
    @Column(name = "is_system", nullable = false)
    private boolean system;

    @Column(name = "is_active", nullable = false)
    private boolean active = true;
}
