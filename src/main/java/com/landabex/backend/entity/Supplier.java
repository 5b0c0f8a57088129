/*
 * Maps one row of suppliers: a vendor with a name, phone, address, notes, a preferred currency and
 * the default commission terms used when it leaves goods on consignment. The balance is not stored
 * (migration V3 dropped the old column); it is computed live from purchases, payments and
 * adjustments. A deleted supplier stays in the table with deleted = true.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "suppliers")
public class Supplier {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 255)
    private String name;

    @Column(name = "phone_number", length = 50)
    private String phoneNumber;

    @Column(length = 500)
    private String address;

    @Column(length = 500)
    private String notes;

    /** Currency the supplier usually deals in (added by migration V11). */
    @Column(name = "preferred_currency", length = 10)
    private String preferredCurrency;

    /** Commission terms a new consignment lot from this supplier starts with; null = none set. */
    @Enumerated(EnumType.STRING)
    @Column(name = "default_commission_type", length = 20)
    private ConsignmentLot.CommissionType defaultCommissionType;

    @Column(name = "default_commission_value", precision = 18, scale = 4)
    private BigDecimal defaultCommissionValue;

    /** Soft-delete flag. */
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean deleted = false;

}
