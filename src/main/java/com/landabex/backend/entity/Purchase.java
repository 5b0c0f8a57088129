/*
 * Maps one row of purchases: a supplier invoice, or a RETURN that points back at the purchase it
 * reverses through originalPurchase. totalAmount is in the purchase's own currency (currencyMode at
 * currencyRate), baseAmount and paidAmount in the base currency, paidAmountDisplay in the
 * purchase's currency. The lines live in items; dropping a line from that list deletes it on save.
 * A cancelled purchase stays in the table with status CANCELLED. The insert callback fills in a
 * missing terminal name from TerminalContext and a missing purchase date with now.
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

@Getter @Setter
@Entity
@Table(name = "purchases")
public class Purchase {

    /** RECEIVED → stock posted; a CANCELLED row is kept rather than deleted. */
    public enum PurchaseStatus { RECEIVED, CANCELLED }

    /** How much of baseAmount has been paid. */
    public enum PaymentStatus { PAID, PARTIAL, UNPAID }

    /** PURCHASE → an ordinary invoice; RETURN → goods or money back against originalPurchase. */
    public enum PurchaseType { PURCHASE, RETURN }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "purchase_date", nullable = false)
    private LocalDateTime purchaseDate;

    /** Total in the purchase's own currency. */
    @Column(name = "total_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal totalAmount;

    /** Total in the base currency. */
    @Column(name = "base_amount", precision = 18, scale = 4)
    private BigDecimal baseAmount;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Amount paid, in the base currency. */
    @Column(name = "paid_amount", precision = 18, scale = 4)
    private BigDecimal paidAmount;

    /** Amount paid, in the purchase's own currency. */
    @Column(name = "paid_amount_display", precision = 18, scale = 4)
    private BigDecimal paidAmountDisplay;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status", length = 10)
    private PaymentStatus paymentStatus;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private PurchaseStatus status = PurchaseStatus.RECEIVED;

    /** Added by migration V14, which gives old rows PURCHASE. */
    @Enumerated(EnumType.STRING)
    @Column(length = 10)
    @ColumnDefault("'PURCHASE'")
    private PurchaseType type = PurchaseType.PURCHASE;

    /** The purchase a RETURN reverses (added by migration V14); null for an ordinary invoice. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "original_purchase_id")
    private Purchase originalPurchase;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shift_id")
    private Shift shift;

    @Column(name = "terminal_name", length = 100)
    private String terminalName;

    @Column(length = 500)
    private String notes;

    /** NONE, PERCENTAGE or FIXED (added by migration V20). */
    @Column(name = "discount_type", length = 20)
    @ColumnDefault("'NONE'")
    private String discountType = "NONE";

    /** The discount as entered: a percentage, or an amount in the purchase's currency. */
    @Column(name = "discount_value", precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal discountValue = BigDecimal.ZERO;

    /** The discount in the base currency. */
    @Column(name = "discount_amount", precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal discountAmount = BigDecimal.ZERO;

    /** Rounding adjustment in the base currency. */
    @Column(name = "rounding_amount", precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal roundingAmount = BigDecimal.ZERO;

    /** Rounding adjustment in the purchase's own currency. */
    @Column(name = "rounding_amount_display", precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal roundingAmountDisplay = BigDecimal.ZERO;

    /** Extra landed costs booked with the purchase, DECIMAL(18,6) as created by migration V56. */
    @Column(name = "extra_costs_amount", precision = 18, scale = 6)
    @ColumnDefault("0")
    private BigDecimal extraCostsAmount = BigDecimal.ZERO;

    /** Supplier's live balance just before and just after this purchase (migration V44). */
    @Column(name = "supplier_balance_before", precision = 18, scale = 4)
    private BigDecimal supplierBalanceBefore;

    @Column(name = "supplier_balance_after", precision = 18, scale = 4)
    private BigDecimal supplierBalanceAfter;

    /** Where the balance snapshot came from. */
    @Column(name = "balance_snapshot_source", length = 12)
    private String balanceSnapshotSource;

    /** How many times the purchase has been edited, and when last. */
    @Column(name = "revision_count")
    private Integer revisionCount;

    @Column(name = "last_revised_at")
    private LocalDateTime lastRevisedAt;

    @OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<PurchaseItem> items = new ArrayList<>();

    @PrePersist
    protected void onCreate() {
        // A purchase saved without a date is dated now, and one saved without a terminal name
        // takes the terminal bound to this thread by TerminalContext.
        if (this.purchaseDate == null) {
            this.purchaseDate = LocalDateTime.now();
        }
        if (this.terminalName == null) {
            this.terminalName = TerminalContext.get();
        }
    }

}
