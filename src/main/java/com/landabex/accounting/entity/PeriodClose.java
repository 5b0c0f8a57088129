/*
 * Maps one row of acc_period_closes: the record that a fiscal year has been closed, with the
 * closing date, the net income moved into retained earnings and the closing journal entry. One row
 * per fiscal year; its existence is what marks the year as closed.
 */
package com.landabex.accounting.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "acc_period_closes")
@Getter
@Setter
@NoArgsConstructor
public class PeriodClose {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "fiscal_year", nullable = false, unique = true)
    private int fiscalYear;

    /** Last day of the closed year. */
    @Column(name = "closed_at", nullable = false)
    private LocalDate closedAt;

    /** Net income (negative for a loss) moved to retained earnings, in base currency. */
    @Column(name = "net_income_transferred", nullable = false, precision = 18, scale = 4)
    private BigDecimal netIncomeTransferred;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "closing_entry_id")
    private JournalEntry closingEntry;
}
