/*
 * Maps one row of expenses: an entered amount and a base amount, a category, a date, an optional
 * shift and optional links back to a purchase or a worker. ExpenseType.fromCategory turns the
 * free-text category into a classification, and the insert callback fills in the terminal name
 * from TerminalContext. A cancelled expense stays in the table with status CANCELLED.
 */
package com.landabex.backend.entity;

import com.landabex.backend.config.TerminalContext;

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
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter
@Entity
@Table(name = "expenses")
public class Expense {

    /** Status flag for an expense; a CANCELLED row is kept rather than deleted. */
    public enum ExpenseStatus { ACTIVE, CANCELLED }

    /**
     * Semantic classification of an expense.
     * OPERATING        → day-to-day expense
     * OWNER_WITHDRAWAL → cash taken by the owner
     * PURCHASE_COST    → stock-purchase cost booked from a purchase invoice
     * Derived from the category via {@link #fromCategory(String)}.
     */
    public enum ExpenseType {
        OPERATING,
        OWNER_WITHDRAWAL,
        PURCHASE_COST;

        /** Reserved category marking an auto-booked purchase cost. */
        public static final String PURCHASE_COST_CATEGORY = "PurchaseCost";
        /** Reserved category marking an auto-booked worker pay cost. */
        public static final String WORKER_PAY_CATEGORY = "WorkerPay";

        /**
         * Matching ignores case, and a null or unmatched category falls through to OPERATING,
         * because equalsIgnoreCase on a literal returns false for null. For example,
         * "personalmedical" gives OWNER_WITHDRAWAL and "PURCHASECOST" gives PURCHASE_COST.
         * WORKER_PAY_CATEGORY has no branch of its own, so "WorkerPay" gives OPERATING.
         */
        public static ExpenseType fromCategory(String category) {
            if ("OwnerWithdrawal".equalsIgnoreCase(category)
                    || "Personal".equalsIgnoreCase(category)
                    || "PersonalLoan".equalsIgnoreCase(category)
                    || "PersonalDebit".equalsIgnoreCase(category)
                    || "FamilySupport".equalsIgnoreCase(category)
                    || "PersonalMedical".equalsIgnoreCase(category)) {
                return OWNER_WITHDRAWAL;
            }
            if (PURCHASE_COST_CATEGORY.equalsIgnoreCase(category)) {
                return PURCHASE_COST;
            }
            return OPERATING;
        }
    }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shift_id")
    private Shift shift;

    @Column(name = "terminal_name", length = 100)
    private String terminalName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Column(nullable = false, length = 50)
    private String category;

    /**
     * Both amount and baseAmount are required and hold up to 18 digits, four of them after the
     * decimal point. Nothing in this class computes one from the other.
     */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal amount;

    @Column(name = "base_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal baseAmount;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    /**
     * The rate keeps six decimal places, two more than the amounts, and may be null.
     */
    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @Column(name = "expense_date", nullable = false)
    private LocalDateTime expenseDate;

    @Column(length = 500)
    private String notes;

    /** Status flag — ACTIVE by default. */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'ACTIVE'")
    private ExpenseStatus status = ExpenseStatus.ACTIVE;

    /**
     * This column may be null, and this class never calls fromCategory, so the value is set only
     * when a caller assigns it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "expense_type", length = 20)
    private ExpenseType expenseType;

    /**
     * Back-link to the purchase invoice that booked this cost. Nullable.
     */
    @Column(name = "purchase_id")
    private Long purchaseId;

    /**
     * Back-link to the worker whose pay this expense books. Nullable.
     */
    @Column(name = "worker_id")
    private Long workerId;

    /**
     * Hibernate fills this on insert, and updatable = false keeps later saves from changing it.
     */
    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        // Runs before each insert and replaces any terminal name the caller set with the value
        // from TerminalContext.get(). Updates leave it as it is.
        this.terminalName = TerminalContext.get();
    }

}
