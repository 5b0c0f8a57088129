/*
 * Maps one row of acc_journal_entries: a dated, balanced posting that points back to the document
 * it came from (reference type + id). Its lines are owned by the entry and saved and deleted with
 * it. A reversal is a separate POSTED entry whose reversalOf names the original; the original is
 * then marked REVERSED and kept.
 */
package com.landabex.accounting.entity;

import com.landabex.accounting.enums.EntryStatus;
import com.landabex.accounting.enums.ReferenceType;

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
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "acc_journal_entries")
@Getter
@Setter
@NoArgsConstructor
public class JournalEntry {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "entry_date", nullable = false)
    private LocalDate entryDate;

    @Column(length = 1000)
    private String description;

    @Enumerated(EnumType.STRING) @Column(name = "reference_type", nullable = false, length = 50)
    private ReferenceType referenceType;

    /** Id of the originating document (sale, payment, asset…). */
    @Column(name = "reference_id")
    private Long referenceId;

    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20)
    private EntryStatus status = EntryStatus.POSTED;

    /** Foreign currency the document was entered in; null for base-currency postings. */
    @Column(name = "foreign_currency", length = 10)
    private String foreignCurrency;

    @Column(name = "exchange_rate", precision = 18, scale = 6)
    private BigDecimal exchangeRate;

    /** The entry this one reverses. Null for an original entry. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reversal_of_id")
    private JournalEntry reversalOf;

    @OneToMany(mappedBy = "entry", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<JournalEntryLine> lines = new ArrayList<>();

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt = LocalDateTime.now();
}
