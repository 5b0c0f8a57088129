/*
 * Maps one expense line of a consignment settlement in consignment_settlement_expenses: a cost
 * the shop paid on the supplier's behalf and deducts from what it owes them.
 */
package com.landabex.backend.entity;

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

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "consignment_settlement_expenses")
public class ConsignmentSettlementExpense {

    /** Kind of cost deducted from the supplier; stored by name in a 20-character column. */
    public enum ExpenseType { TRANSPORT, UNLOADING, STORAGE, PACKAGING, OTHER }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "settlement_id", nullable = false)
    private ConsignmentSettlement settlement;

    @Enumerated(EnumType.STRING)
    @Column(name = "expense_type", nullable = false, length = 20)
    private ExpenseType expenseType;

    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal amount;

    @Column(length = 500)
    private String notes;

}
