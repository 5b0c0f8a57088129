/*
 * Maps one worker card in workers (created by migration V58): a name, the commission rates paid
 * on service lines and on goods lines (percent, three decimals), an optional link to a login
 * account and an active flag. A deactivated worker stays in the table for the commission ledger.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "workers")
public class Worker {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;

    /** Commission percent on lines of products that do not track stock (services). */
    @Column(name = "service_rate", precision = 7, scale = 3)
    @ColumnDefault("0")
    private BigDecimal serviceRate = BigDecimal.ZERO;

    /** Commission percent on lines of stock-tracked products (goods). */
    @Column(name = "goods_rate", precision = 7, scale = 3)
    @ColumnDefault("0")
    private BigDecimal goodsRate = BigDecimal.ZERO;

    /** The login account this worker uses, held as a plain id; null when none is linked. */
    @Column(name = "user_id")
    private Long userId;

    @Column(nullable = false)
    @ColumnDefault("true")
    private boolean active = true;

    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        // Stamped here rather than by a Hibernate generator so the column stays nullable, as the
        // migration declares it.
        this.createdAt = LocalDateTime.now();
    }

}
