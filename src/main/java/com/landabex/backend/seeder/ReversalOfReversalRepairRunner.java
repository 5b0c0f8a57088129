/*
 * Once per installation under the desktop profile, this runner deletes every journal entry whose
 * reversal_of_id points at an entry that itself has a reversal_of_id. The run method goes through
 * a fixed order: check the marker, list the rows, log them, delete them in one transaction, count
 * again, report sale revenue, then save the marker. Every early return before the final save
 * leaves the marker absent, so the whole sequence repeats on the next boot. Its @Order value is
 * one above Sale34ReturnPhantomCashRefundFixer's, so Spring runs that fixer before this runner.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Deletes journal entries that reverse another reversal, then re-checks the books.
 *
 * Such an entry re-applies a posting that was already cancelled. The runner logs
 * each one, deletes them all in a single transaction, counts again with the same
 * predicate and only then writes the clean marker. The marker is also written when
 * nothing was found, so the runner stays quiet on later boots.
 */
@Slf4j
@Component
@Profile("desktop")
@RequiredArgsConstructor
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ReversalOfReversalRepairRunner implements CommandLineRunner {

    /**
     * AppSetting key whose mere presence makes run return at once; the stored value is never read.
     * Being package-private, it can be read by other classes in this package.
     */
    static final String CLEAN_MARKER_KEY = "seeder.reversalOfReversal.clean";

    /**
     * The artifacts, found by JOIN shape rather than by description text:
     * entry {@code e} points at a reversal row {@code p}, and {@code p} in turn
     * points at another entry — i.e. {@code e} is a reversal of a reversal.
     * Newest id first.
     */
    private static final String ARTIFACTS_SQL =
            "SELECT e.id AS id, e.reference_type AS reference_type, " +
                    "e.reference_id AS reference_id, e.description AS description " +
                    "FROM acc_journal_entries e " +
                    "JOIN acc_journal_entries p ON p.id = e.reversal_of_id " +
                    "WHERE p.reversal_of_id IS NOT NULL " +
                    "ORDER BY e.id DESC";

    /** Same predicate, counted — the verify step asks the books the same question the apply step did. */
    private static final String ARTIFACT_COUNT_SQL =
            "SELECT COUNT(*) FROM acc_journal_entries e " +
                    "JOIN acc_journal_entries p ON p.id = e.reversal_of_id " +
                    "WHERE p.reversal_of_id IS NOT NULL";

    private final JdbcTemplate jdbcTemplate;
    /**
     * Used only for the delete loop; the reads, the verify count and the marker save all run
     * outside it.
     */
    private final TransactionTemplate transactionTemplate;
    private final AppSettingRepository appSettingRepository;

    @Override
    public void run(String... args) {
        // Any stored value counts, so removing this setting row is what makes the runner scan the
        // books again.
        if (appSettingRepository.findById(CLEAN_MARKER_KEY).isPresent()) {
            log.debug("ReversalOfReversalRepairRunner: clean marker present — skipping.");
            return;
        }

        List<Map<String, Object>> artifacts;
        try {
            // Each row is a map keyed by the SQL aliases id, reference_type, reference_id and
            // description, and both the log loop and reportSaleRevenue read it back by those
            // names.
            artifacts = jdbcTemplate.queryForList(ARTIFACTS_SQL);
        } catch (DataAccessException e) {
            // The accounting tables may not exist yet: skip this boot without
            // writing the marker.
            log.debug("ReversalOfReversalRepairRunner: accounting tables not queryable yet — skipping this boot: {}",
                    e.getMessage());
            return;
        }

        if (artifacts.isEmpty()) {
            log.debug("ReversalOfReversalRepairRunner: no reversal-of-a-reversal on the books.");
            // An empty scan writes the same "1" marker as a successful sweep, so later boots stop
            // at the marker check.
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
            return;
        }

        // Log every artifact before anything is deleted.
        for (Map<String, Object> row : artifacts) {
            // Every artifact is logged individually, so the deleted ids and their references stay
            // traceable after the rows are gone.
            log.warn("ReversalOfReversalRepairRunner: journal entry #{} on {} #{} (\"{}\") reverses another "
                            + "reversal — it re-applied an already-cancelled posting and is being deleted.",
                    row.get("id"), row.get("reference_type"), row.get("reference_id"), row.get("description"));
        }

        // APPLY. Lines first, header last, and ONE transaction for all of it
        // — a partial sweep would leave half the artifacts in place.
        List<Long> ids = artifacts.stream().map(row -> ((Number) row.get("id")).longValue()).toList();
        // The ids were built by casting to Number and calling longValue, which accepts whichever
        // integer type the driver returns for the id column.
        try {
            // An exception thrown inside the callback rolls back every delete already issued in it
            // and is rethrown to the catch below.
            transactionTemplate.executeWithoutResult(status -> {
                // In a chain 5←9←12←15, where each entry reverses the one before, both 12 and 15
                // match; the descending order deletes 15 before 12, so no surviving row still
                // points at 12 when 12 is deleted.
                for (Long id : ids) {
                    // Deleting by entry_id removes all lines of the entry whatever their number;
                    // an id with no lines just affects zero rows.
                    jdbcTemplate.update("DELETE FROM acc_journal_entry_lines WHERE entry_id = ?", id);
                    jdbcTemplate.update("DELETE FROM acc_journal_entries WHERE id = ?", id);
                }
            });
        } catch (Exception e) {
            // Rolled back: the marker stays absent and the next boot tries again.
            log.error("ReversalOfReversalRepairRunner: deleting {} artifact entr(ies) failed and was rolled back "
                    + "— the ledger is unchanged and the next boot will retry: {}", ids.size(), e.getMessage(), e);
            // Returning here skips the verify step, because nothing was committed.
            return;
        }

        // VERIFY. Ask the books the same question as above.
        Integer remaining;
        try {
            // The count uses the same join and WHERE as the listing query, so a row the sweep
            // missed shows up as a non-zero count.
            remaining = jdbcTemplate.queryForObject(ARTIFACT_COUNT_SQL, Integer.class);
        } catch (DataAccessException e) {
            // The deletion committed but cannot be confirmed: withhold the marker
            // so the re-check runs on the next boot.
            log.error("ReversalOfReversalRepairRunner: deleted {} entr(ies) but could not re-check the books "
                    + "afterwards — withholding the completion marker: {}", ids.size(), e.getMessage());
            return;
        }
        // A null count is treated like leftover artifacts: no marker is saved.
        if (remaining == null || remaining > 0) {
            // Artifacts are still there: withhold the marker so the next boot looks again.
            log.error("ReversalOfReversalRepairRunner: deleted {} entr(ies) but {} reversal-of-a-reversal row(s) "
                    + "remain — withholding the completion marker so the next boot tries again.", ids.size(), remaining);
            return;
        }

        log.info("ReversalOfReversalRepairRunner: deleted {} artifact journal entr(ies); the general ledger now nets "
                + "to each reference's current state.", ids.size());
        // The report runs before the marker is saved, and it catches the failure of each sale
        // internally.
        reportSaleRevenue(artifacts);

        // Reached only when the delete committed and the re-count returned 0.
        appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
    }

    /**
     * For each sale that carried an artifact, compares the revenue posted to account
     * 4100 with base + discount + settlement discount on the sale row, and logs the
     * result. Reports only; nothing is changed.
     */
    private void reportSaleRevenue(List<Map<String, Object>> artifacts) {
        // Each SALE reference is collected once and in ascending order; for example, artifacts on
        // sales 7, 3 and 7 give [3, 7].
        List<Long> saleIds = artifacts.stream()
                .filter(row -> "SALE".equals(row.get("reference_type")))
                .map(row -> ((Number) row.get("reference_id")).longValue())
                .distinct().sorted().toList();
        if (saleIds.isEmpty()) return;

        for (Long saleId : saleIds) {
            try {
                // Expected is the sum of the three amount columns on the sale row. Actual is
                // credits minus debits on account 4100 across every SALE entry for that sale, or 0
                // when there are none. Both are cast to TEXT so that Java parses them exactly into
                // BigDecimal.
                Map<String, Object> figures = jdbcTemplate.queryForMap("""
                        SELECT
                          CAST(COALESCE(s.base_amount, 0) + COALESCE(s.discount_amount, 0)
                               + COALESCE(s.settlement_discount_amount, 0) AS TEXT) AS expected,
                          CAST(COALESCE((
                            SELECT SUM(COALESCE(l.credit_amount, 0) - COALESCE(l.debit_amount, 0))
                            FROM acc_journal_entries e
                            JOIN acc_journal_entry_lines l ON l.entry_id = e.id
                            JOIN acc_accounts a ON a.id = l.account_id
                            WHERE e.reference_type = 'SALE' AND e.reference_id = s.id AND a.code = '4100'
                          ), 0) AS TEXT) AS actual
                        FROM sales s WHERE s.id = ?
                        """, saleId);
                // When the sale row is absent, queryForMap throws, and the catch below logs it at
                // debug level.
                BigDecimal expected = new BigDecimal(String.valueOf(figures.get("expected")));
                BigDecimal actual = new BigDecimal(String.valueOf(figures.get("actual")));
                // The sale reconciles when the gap is at most 0.01. For example, 100.00 against
                // 99.995 reconciles, while 100.00 against 99.98 (gap 0.02) is logged as a warning.
                if (expected.subtract(actual).abs().compareTo(new BigDecimal("0.01")) <= 0) {
                    log.info("ReversalOfReversalRepairRunner: sale #{} revenue reconciles at {}.",
                            saleId, actual.toPlainString());
                } else {
                    log.warn("ReversalOfReversalRepairRunner: sale #{} revenue reads {} against {} on the sale row "
                                    + "— the artifacts are gone, so this difference has another cause (a consignment "
                                    + "split posts to 2200, which this check does not add back).",
                            saleId, actual.toPlainString(), expected.toPlainString());
                }
            } catch (Exception e) {
                // A failure on one sale is logged and the loop continues with the next.
                log.debug("ReversalOfReversalRepairRunner: could not reconcile sale #{}: {}", saleId, e.getMessage());
            }
        }
    }
}
