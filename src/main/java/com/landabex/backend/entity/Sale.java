/*
 * Maps one row of sales: a sale, or a return/refund that points back at the sale it reverses
 * through originalSale. totalAmount is in the sale's own currency (currencyMode at currencyRate),
 * baseAmount and paidAmount in the base currency, paidAmountDisplay in the sale's currency. The
 * lines live in saleItems; dropping a line from that list deletes it on save. A cancelled sale
 * stays in the table with status CANCELLED. The insert callback fills in a missing terminal name
 * from TerminalContext and a missing sale date with now.
 */
package com.landabex.backend.entity;

import com.landabex.backend.config.TerminalContext;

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
import org.hibernate.annotations.UpdateTimestamp;

@Getter @Setter
@Entity
@Table(name = "sales")
public class Sale {

    /** A CANCELLED row is kept rather than deleted. */
    public enum SaleStatus { ACTIVE, CANCELLED }

    /**
     * SALE   → an ordinary sale
     * RETURN → goods taken back against originalSale
     * REFUND → money given back against originalSale without goods
     */
    public enum SaleType { SALE, RETURN, REFUND }

    /** How much of baseAmount has been paid. */
    public enum PaymentStatus { PAID, PARTIAL, UNPAID }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "sale_date", nullable = false)
    private LocalDateTime saleDate;

    /** Total in the sale's own currency. */
    @Column(name = "total_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal totalAmount;

    /** Total in the base currency. */
    @Column(name = "base_amount", precision = 18, scale = 4)
    private BigDecimal baseAmount;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Amount paid at the till, in the base currency; null means paid in full. */
    @Column(name = "paid_amount", precision = 18, scale = 4)
    private BigDecimal paidAmount;

    /** Amount paid at the till, in the sale's own currency. */
    @Column(name = "paid_amount_display", precision = 18, scale = 4)
    private BigDecimal paidAmountDisplay;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status", length = 10)
    private PaymentStatus paymentStatus;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'ACTIVE'")
    private SaleStatus status = SaleStatus.ACTIVE;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'SALE'")
    private SaleType type = SaleType.SALE;

    /** The sale a RETURN or REFUND reverses; null for an ordinary sale. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "original_sale_id")
    private Sale originalSale;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id")
    private Client client;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shift_id")
    private Shift shift;

    /** Price list the sale was priced from; null for the default. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "price_list_id")
    private PriceList priceList;

    @Column(name = "terminal_name", length = 100)
    private String terminalName;

    @Column(name = "invoice_path", length = 500)
    private String invoicePath;

    @Column(length = 500)
    private String notes;

    /** NONE, PERCENTAGE or FIXED. */
    @Column(name = "discount_type", length = 20)
    private String discountType;

    /** The discount as entered: a percentage, or an amount in the sale's currency. */
    @Column(name = "discount_value", precision = 18, scale = 4)
    private BigDecimal discountValue;

    /** The discount in the base currency. */
    @Column(name = "discount_amount", precision = 18, scale = 4)
    private BigDecimal discountAmount;

    /** Discount given when the debt is settled, as entered. */
    @Column(name = "settlement_discount_value", precision = 18, scale = 4)
    private BigDecimal settlementDiscountValue;

    /** Settlement discount in the base currency. */
    @Column(name = "settlement_discount_amount", precision = 18, scale = 4)
    private BigDecimal settlementDiscountAmount;

    /** Rounding adjustment in the base currency (added by migration V18). */
    @Column(name = "rounding_amount", nullable = false, precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal roundingAmount = BigDecimal.ZERO;

    /** Rounding adjustment in the sale's own currency (added by migration V18). */
    @Column(name = "rounding_amount_display", nullable = false, precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal roundingAmountDisplay = BigDecimal.ZERO;

    /** Client's live balance just before and just after this sale (migration V43). */
    @Column(name = "client_balance_before", precision = 18, scale = 4)
    private BigDecimal clientBalanceBefore;

    @Column(name = "client_balance_after", precision = 18, scale = 4)
    private BigDecimal clientBalanceAfter;

    /** Where the balance snapshot came from. */
    @Column(name = "balance_snapshot_source", length = 12)
    private String balanceSnapshotSource;

    /** How many times the sale has been edited, and when last. */
    @Column(name = "revision_count")
    private Integer revisionCount;

    @Column(name = "last_revised_at")
    private LocalDateTime lastRevisedAt;

    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SaleItem> saleItems = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        // A sale saved without a date is dated now, and one saved without a terminal name
        // takes the terminal bound to this thread by TerminalContext.
        if (this.saleDate == null) {
            this.saleDate = LocalDateTime.now();
        }
        if (this.terminalName == null) {
            this.terminalName = TerminalContext.get();
        }
    }

}
