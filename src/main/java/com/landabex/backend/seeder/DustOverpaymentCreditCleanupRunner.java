/*
 * Removes zero-value overpayment-credit rows from payments at desktop-profile boot and rewrites
 * one misleading note on the rows it keeps. run selects every row whose notes match NOTE_PREFIX
 * and asks isWorthlessDust about each. That check looks at the row's own columns first and only
 * then queries acc_journal_entries and consignment_settlements through hasJournalEntry and
 * hasConsignmentSettlement. Each delete or update is a separate JdbcTemplate statement with no
 * transaction in this class, so rows already changed stay changed if a later statement fails; the
 * next boot continues with whatever is left.
 */
package com.landabex.backend.seeder;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Boot-time cleanup of zero-value "Overpayment credit from …" payment rows created from
 * currency-conversion dust.
 *
 * <p>It deletes ONLY rows whose note starts with "Overpayment credit from ", whose base amount is
 * essentially zero, that are linked to no sale/purchase/shift/payment group, whose applied amount
 * is essentially zero (or missing), and that have no journal entry or consignment settlement
 * attached. Any surviving row carrying the "Overpayment credit from editing sale #null" note gets
 * its wording corrected.
 *
 * <p><b>Why this is safe to repeat.</b> Once the dust rows are gone and the wording is fixed, the
 * runner changes nothing on a later boot.
 *
 * <p>Runs at boot with {@link Ordered#LOWEST_PRECEDENCE}.
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
@Profile("desktop")
@RequiredArgsConstructor
public class DustOverpaymentCreditCleanupRunner implements CommandLineRunner {

    /** LIKE pattern matching every overpayment-credit note. */
    private static final String NOTE_PREFIX = "Overpayment credit from %";

    /** The misleading wording with a missing sale id; corrected in {@link #run}. */
    private static final String NULL_ID_NOTE = "Overpayment credit from editing sale #null";

    /** The corrected reason. */
    private static final String NEW_SALE_NOTE = "Overpayment credit from a new sale";

    /** Amounts below this (in absolute value) are treated as zero. */
    private static final double ZERO_EPSILON = 0.00005;

    /**
     * The only dependency; every read and write here is plain SQL through it.
     */
    private final JdbcTemplate jdbcTemplate;

    @Override
    public void run(String... args) {
        List<Map<String, Object>> candidates;
        try {
            // Every overpayment-credit row is a candidate; isWorthlessDust decides what goes.
            candidates = jdbcTemplate.queryForList(
                    "SELECT id, notes, base_amount, sale_id, purchase_id, applied_amount, "
                    + "       shift_id, payment_group_id FROM payments WHERE notes LIKE ?",
                    NOTE_PREFIX);
        } catch (Exception e) {
            log.debug("DustOverpaymentCreditCleanupRunner: payments not queryable yet — skipping this boot: {}",
                    e.getMessage());
            return;
        }

        int deleted = 0;
        int renamed = 0;
        for (Map<String, Object> row : candidates) {
            Object idObj = row.get("id");
            // A row without an id can't be addressed by the delete or update below, so it is
            // passed over.
            if (idObj == null) continue;
            long id = ((Number) idObj).longValue();

            if (isWorthlessDust(row, id)) {
                // update returns the affected row count, so deleted reflects rows actually
                // removed, and gets 0 if the row is already gone.
                deleted += jdbcTemplate.update("DELETE FROM payments WHERE id = ?", id);
                continue;
            }
            // A row that is kept only gets the misleading "#null" wording replaced.
            Object notes = row.get("notes");
            // Only an exact match of the whole note is renamed; every other overpayment-credit
            // wording is left as it is.
            if (notes != null && NULL_ID_NOTE.equals(notes.toString())) {
                renamed += jdbcTemplate.update(
                        "UPDATE payments SET notes = ? WHERE id = ?", NEW_SALE_NOTE, id);
            }
        }

        // Nothing is logged on a boot with no changes, which is the normal state once the cleanup
        // has run.
        if (deleted > 0 || renamed > 0) {
            log.info("DustOverpaymentCreditCleanupRunner: deleted {} zero-value overpayment-credit payment row(s) "
                    + "created from currency-conversion dust; corrected the wording on {} genuine credit(s)",
                    deleted, renamed);
        }
    }

    /**
     * A row is deleted only when every one of these holds; otherwise it is left alone.
     */
    private boolean isWorthlessDust(Map<String, Object> row, long id) {
        // 1. The base amount must be essentially zero.
        Object baseAmount = row.get("base_amount");
        // A null or non-numeric base amount fails the instanceof test and keeps the row. Example:
        // 0.00004 is below ZERO_EPSILON and passes, while 0.00005 or -0.0001 keeps the row.
        if (!(baseAmount instanceof Number n) || Math.abs(n.doubleValue()) >= ZERO_EPSILON) return false;
        // 2. It must not be linked to a sale, purchase, shift or payment group.
        if (row.get("sale_id") != null || row.get("purchase_id") != null) return false;
        if (row.get("shift_id") != null || row.get("payment_group_id") != null) return false;
        // 3. Nothing must have been applied from it (a missing applied amount counts as zero).
        Object applied = row.get("applied_amount");
        // Unlike the base amount, a null applied amount passes here, since the row is rejected
        // only when it is a Number of at least ZERO_EPSILON in absolute value.
        if (applied instanceof Number a && Math.abs(a.doubleValue()) >= ZERO_EPSILON) return false;
        // 4. No journal entry and no consignment settlement refers to it.
        if (hasJournalEntry(id)) return false;
        if (hasConsignmentSettlement(id)) return false;
        return true;
    }

    /**
     * Only PAYMENT_IN and PAYMENT_OUT entries count; an entry of another reference type with the
     * same id does not protect the row.
     */
    private boolean hasJournalEntry(long paymentId) {
        try {
            Integer n = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM acc_journal_entries "
                    + "WHERE reference_id = ? AND reference_type IN ('PAYMENT_IN','PAYMENT_OUT')",
                    Integer.class, paymentId);
            return n != null && n > 0;
        } catch (Exception e) {
            // An unqueryable accounting table counts as no entry.
            return false;
        }
    }

    private boolean hasConsignmentSettlement(long paymentId) {
        try {
            Integer n = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM consignment_settlements WHERE payment_id = ?",
                    Integer.class, paymentId);
            return n != null && n > 0;
        } catch (Exception e) {
            // As in hasJournalEntry, a failed query counts as no settlement, so it never blocks
            // deletion.
            return false;
        }
    }
}
