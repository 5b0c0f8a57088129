/*
 * Maps one row of acc_journal_entry_lines: a debit or a credit in base currency on one account,
 * with an optional foreign-currency amount and optional client, supplier or shareholder ids that
 * feed the sub-ledgers. descriptionKey and descriptionParam carry an i18n key and its single
 * parameter; description keeps the English text.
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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "acc_journal_entry_lines")
@Getter
@Setter
@NoArgsConstructor
public class JournalEntryLine {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entry_id", nullable = false)
    private JournalEntry entry;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    /** Base-currency debit; null on a credit line. */
    @Column(name = "debit_amount", precision = 18, scale = 4)
    private BigDecimal debitAmount;

    /** Base-currency credit; null on a debit line. */
    @Column(name = "credit_amount", precision = 18, scale = 4)
    private BigDecimal creditAmount;

    @Column(length = 1000)
    private String description;

    @Column(name = "description_key", length = 100)
    private String descriptionKey;

    @Column(name = "description_param", length = 200)
    private String descriptionParam;

    /** Amount in the entry's foreign currency. Null when not a foreign posting. */
    @Column(name = "foreign_amount", precision = 18, scale = 4)
    private BigDecimal foreignAmount;

    /** Client sub-ledger link (AR lines). */
    @Column(name = "client_id")
    private Long clientId;

    /** Supplier sub-ledger link (AP lines). */
    @Column(name = "supplier_id")
    private Long supplierId;

    /** Shareholder sub-ledger link (capital / drawings lines). */
    @Column(name = "shareholder_id")
    private Long shareholderId;
}
