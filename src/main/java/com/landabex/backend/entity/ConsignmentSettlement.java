/*
 * Maps the one settlement of a consignment lot in consignment_settlements: gross sales of the
 * lot, the shop's commission, the expenses recovered from the supplier and the net amount owed to
 * them. A DRAFT row is recomputed on every preview; FINALIZED freezes the figures and carries the
 * id of the journal entry that booked them.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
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
@Table(name = "consignment_settlements")
public class ConsignmentSettlement {

    /** DRAFT while previewed and editable; FINALIZED once booked, after which it never changes. */
    public enum SettlementStatus { DRAFT, FINALIZED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** One settlement per lot. */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "lot_id", nullable = false, unique = true)
    private ConsignmentLot lot;

    /** Null until the settlement is finalized. */
    @Column(name = "settlement_date")
    private LocalDateTime settlementDate;

    @Column(name = "gross_sales_amount", precision = 18, scale = 4)
    private BigDecimal grossSalesAmount;

    @Column(name = "commission_amount", precision = 18, scale = 4)
    private BigDecimal commissionAmount;

    @Column(name = "total_expenses_amount", precision = 18, scale = 4)
    private BigDecimal totalExpensesAmount;

    @Column(name = "net_payable_amount", precision = 18, scale = 4)
    private BigDecimal netPayableAmount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'DRAFT'")
    private SettlementStatus status = SettlementStatus.DRAFT;

    @Column(length = 500)
    private String notes;

    /** The journal entry posted on finalize; null while a draft or when nothing was posted. */
    @Column(name = "journal_entry_id")
    private Long journalEntryId;

    /** The payment that paid the net amount out to the supplier, if one is linked. Nullable. */
    @Column(name = "payment_id")
    private Long paymentId;

    /** Expense lines; replaced as a whole on finalize and removed with the settlement. */
    @OneToMany(mappedBy = "settlement", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ConsignmentSettlementExpense> expenses = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
