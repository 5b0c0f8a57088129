/*
 * Maps one row of clients: a customer with a name, phone, address, an optional preferred price
 * list and preferred currency. The balance is not stored (migration V3 dropped the old column); it
 * is computed live from sales, payments and adjustments. A deleted client stays in the table with
 * deleted = true.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter @Setter
@Entity
@Table(name = "clients")
public class Client {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 255)
    private String name;

    @Column(name = "phone_number", length = 50)
    private String phoneNumber;

    @Column(length = 500)
    private String address;

    /** Price list the client's sales default to; null for the default list. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "preferred_price_list_id")
    private PriceList preferredPriceList;

    /** Currency the client usually deals in (added by migration V11). */
    @Column(name = "preferred_currency", length = 10)
    private String preferredCurrency;

    /** Soft-delete flag. */
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean deleted = false;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

}
