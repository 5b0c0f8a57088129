/*
 * Runs once per boot under the desktop profile, after most other runners. It first checks the
 * app-setting marker, then runs one read-only SQL query, then logs and audits each match, and only
 * then saves the marker. Because the marker is saved after the loop, an exception while auditing
 * leaves no marker, and the whole scan runs again on the next boot. AuditService is fetched lazily
 * through an ObjectProvider, and only when a row matches.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.service.AuditService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Flags — DOES NOT AUTO-FIX — supplier balance adjustments that look like
 * manual workarounds for the cancel-refund defect.
 *
 * <h3>What this flags</h3>
 * A supplier balance adjustment such that:
 * <ul>
 *   <li>it is a CREDIT with {@code type = CORRECTION} and
 *       {@code purchase_id IS NULL};</li>
 *   <li>its {@code amount} equals (within 0.01) the paid amount of a RECEIVED,
 *       item-less RETURN on a CANCELLED purchase of the same supplier;</li>
 *   <li>its effective date is on or after the cancelled purchase's date.</li>
 * </ul>
 *
 * <p>Each match is logged as a warning and recorded in the audit log with
 * its row snapshot; nothing is changed. The scan runs once: the number of
 * matches is stored under {@link #DONE_MARKER_KEY} in {@code app_settings}.
 * If the query fails, the scan is skipped without a marker.
 */
@Component
@Slf4j
@RequiredArgsConstructor
@Order(Ordered.LOWEST_PRECEDENCE - 2)
@Profile("desktop")
public class CancelRefundManualCorrectionDetector implements CommandLineRunner {

    /**
     * run checks only that this key exists, not its value, so a stored "0" still stops later
     * scans.
     */
    static final String DONE_MARKER_KEY = "seeder.cancelRefundCorrection.scanned";
    /**
     * Audit action attached to every flagged adjustment, with the adjustment id as the audited
     * entity id.
     */
    static final String AUDIT_ACTION = "CANCEL_FIX_REVIEW";

    /**
     * Subquery c pairs each cancelled purchase that has a supplier with its RECEIVED, item-less
     * RETURN rows that have a positive paid amount. Adjustments are then joined to it by supplier.
     * The 0.01 bound is strict: 49.995 against a 50.00 refund matches, but 49.99 does not. DATE()
     * drops the time part, so a correction on the day of cancellation still qualifies. One
     * adjustment matching two refunds appears as two rows and is logged and audited twice.
     */
    private static final String FIND_CANDIDATES =
            "SELECT a.id              AS adjustment_id,\n" +
            "       a.supplier_id     AS supplier_id,\n" +
            "       a.amount          AS amount,\n" +
            "       a.effective_date  AS effective_date,\n" +
            "       c.cancelled_id    AS cancelled_id,\n" +
            "       c.refund          AS refund\n" +
            "FROM (SELECT p.supplier_id AS supplier_id,\n" +
            "             p.id          AS cancelled_id,\n" +
            "             r.paid_amount AS refund,\n" +
            "             p.purchase_date AS cancelled_at\n" +
            "      FROM purchases p\n" +
            "      JOIN purchases r ON r.original_purchase_id = p.id\n" +
            "                      AND r.type = 'RETURN'\n" +
            "                      AND r.status = 'RECEIVED'\n" +
            "                      AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = r.id)\n" +
            "      WHERE p.status = 'CANCELLED'\n" +
            "        AND p.supplier_id IS NOT NULL\n" +
            "        AND r.paid_amount > 0) c\n" +
            "JOIN supplier_balance_adjustments a\n" +
            "       ON a.supplier_id = c.supplier_id\n" +
            "      AND a.purchase_id IS NULL\n" +
            "      AND a.direction = 'CREDIT'\n" +
            "      AND a.type = 'CORRECTION'\n" +
            "      AND ABS(a.amount - c.refund) < 0.01\n" +
            "      AND a.effective_date >= DATE(c.cancelled_at)\n";

    private final AppSettingRepository appSettingRepository;
    private final JdbcTemplate jdbcTemplate;
    /**
     * getObject is called only inside the loop, so a scan with no matches never needs an
     * AuditService bean.
     */
    private final ObjectProvider<AuditService> auditServiceProvider;

    @Override
    public void run(String... args) {
        if (appSettingRepository.findById(DONE_MARKER_KEY).isPresent()) {
            log.debug("CancelRefundManualCorrectionDetector: already scanned — skipping.");
            return;
        }

        List<Map<String, Object>> candidates;
        try {
            // Each row comes back as a map keyed by the AS aliases of the query.
            candidates = jdbcTemplate.queryForList(FIND_CANDIDATES);
        } catch (DataAccessException e) {
            log.warn("CancelRefundManualCorrectionDetector: scan skipped ({})", e.getMessage());
            return;
        }

        for (Map<String, Object> row : candidates) {
            Long adjustmentId = asLong(row.get("adjustment_id"));
            // asLong accepts Integer, Long or any Number the driver returns. A row without a
            // numeric id is skipped, but it still counts toward the total stored in the marker.
            if (adjustmentId == null) continue;
            log.warn("CancelRefundManualCorrectionDetector: supplier balance adjustment #{} (supplier {}, {} CREDIT "
                    + "CORRECTION dated {}) matches the refund on cancelled purchase #{}. The cancel-refund "
                    + "defect it may have been posted to correct is fixed in this update, so this adjustment is "
                    + "probably now double-counting. REVIEW IT — nothing has been changed automatically. See "
                    + "CALCULATIONS.md 24.5.",
                    adjustmentId, row.get("supplier_id"), row.get("amount"),
                    row.get("effective_date"), row.get("cancelled_id"));
            // The whole row map is the snapshot, so supplier, amount, date, cancelled purchase id
            // and refund are kept with the audit entry.
            auditServiceProvider.getObject().recordWithSnapshot(
                    "SupplierBalanceAdjustment", adjustmentId, AUDIT_ACTION, row);
        }

        // Saved even when nothing matched, so a database with no candidates is also scanned only
        // once.
        appSettingRepository.save(new AppSetting(DONE_MARKER_KEY, String.valueOf(candidates.size())));
        if (!candidates.isEmpty()) {
            log.warn("CancelRefundManualCorrectionDetector: {} adjustment(s) need a human decision.",
                    candidates.size());
        }
    }

    /**
     * Returns null for null or any non-Number value.
     */
    private static Long asLong(Object value) {
        return value instanceof Number n ? n.longValue() : null;
    }
}
