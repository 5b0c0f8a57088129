/*
 * Maps one row of consignment_lots: goods received from a supplier on consignment, numbered
 * CL-<year>-<n>, with the commission terms that apply when the lot is settled and the lines it
 * holds. The lot stays OPEN while its stock is being sold and turns SETTLED once the supplier's
 * settlement is finalized. receivedDate and createdAt are stamped on insert.
 */
package com.landabex.backend.entity;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter
@Entity
@Table(name = "consignment_lots")
public class ConsignmentLot {

    /** OPEN while the lot's stock is on sale; SETTLED after the settlement is finalized. */
    public enum LotStatus { OPEN, SETTLED }

    /**
     * How the shop's commission is worked out at settlement:
     * PERCENTAGE     → commissionValue percent of the gross sales
     * FIXED_TOTAL    → commissionValue as one flat amount for the lot
     * FIXED_PER_UNIT → commissionValue times the units sold
     */
    public enum CommissionType { PERCENTAGE, FIXED_TOTAL, FIXED_PER_UNIT }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "lot_number", nullable = false, unique = true, length = 30)
    private String lotNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "supplier_id", nullable = false)
    private Supplier supplier;

    @Column(name = "received_date", nullable = false)
    private LocalDateTime receivedDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "commission_type", nullable = false, length = 20)
    private CommissionType commissionType = CommissionType.PERCENTAGE;

    @Column(name = "commission_value", precision = 18, scale = 4)
    private BigDecimal commissionValue;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'OPEN'")
    private LotStatus status = LotStatus.OPEN;

    @Column(length = 500)
    private String notes;

    /** The lines of the lot; saved and removed together with it. */
    @OneToMany(mappedBy = "lot", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ConsignmentLotItem> items = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        // The goods count as received when the lot is first stored, unless a date was given.
        if (this.receivedDate == null) {
            this.receivedDate = LocalDateTime.now();
        }
    }

}
