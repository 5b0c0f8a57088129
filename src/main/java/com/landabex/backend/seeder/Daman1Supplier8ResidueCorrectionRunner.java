package com.landabex.backend.seeder;

import com.landabex.backend.dto.SupplierBalanceAdjustmentRequest;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.service.impl.SupplierBalanceAdjustmentServiceImpl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * One-off data correction for daman-1, supplier #8.
 *
 * <p>Adjustments #4 (+$335.00, CREDIT / DEBIT_MEMO) and #5 (-$335.025, DEBIT / CREDIT_MEMO)
 * leave a 2.5-cent USD residue, and adjustment #6 (-SYP 0.02, DEBIT / CREDIT_MEMO) has no
 * matching entry. This runner posts two CREDIT CORRECTION adjustments that offset them:
 * USD +0.025 and SYP +0.02.
 *
 * <p>Guards: only runs for client code {@code daman-1}; skips when an adjustment whose
 * note starts with {@link #NOTE_PREFIX} already exists for the supplier; and skips when
 * rows #4/#5/#6 don't match their expected fingerprint, so a DB with different data at
 * those IDs is never touched.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 5)
@Profile("desktop")
public class Daman1Supplier8ResidueCorrectionRunner implements CommandLineRunner {

    private static final long SUPPLIER_ID = 8L;
    private static final String NOTE_PREFIX = "Daman1Supplier8ResidueCorrectionRunner:";

    private final JdbcTemplate jdbcTemplate;
    private final SupplierBalanceAdjustmentServiceImpl supplierBalanceAdjustmentService;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    public Daman1Supplier8ResidueCorrectionRunner(JdbcTemplate jdbcTemplate,
                                                  SupplierBalanceAdjustmentServiceImpl supplierBalanceAdjustmentService) {
        this.jdbcTemplate = jdbcTemplate;
        this.supplierBalanceAdjustmentService = supplierBalanceAdjustmentService;
    }

    @Override
    public void run(String... args) {
        if (!"daman-1".equals(clientCode)) return;

        // The guard query must never throw out of run(): if the table isn't
        // queryable yet, skip this boot instead of aborting startup.
        List<Map<String, Object>> already;
        try {
            already = jdbcTemplate.queryForList(
                    "SELECT id FROM supplier_balance_adjustments WHERE supplier_id = ? AND note LIKE ?",
                    SUPPLIER_ID, NOTE_PREFIX + "%");
        } catch (Exception e) {
            log.debug("Daman1Supplier8ResidueCorrectionRunner: adjustments table not queryable yet — skipping this boot: {}",
                    e.getMessage());
            return;
        }
        if (!already.isEmpty()) {
            log.debug("Daman1Supplier8ResidueCorrectionRunner: correction already posted — no-op.");
            return;
        }

        if (!fingerprintMatches()) {
            log.warn("Daman1Supplier8ResidueCorrectionRunner: known rows #4/#5/#6 don't match the expected "
                    + "fingerprint exactly — skipping without changes.");
            return;
        }

        // --- USD correction: offsets adjustments #4 (+335.00) and #5 (-335.025) for
        // supplier #8, netting them to zero in USD.
        SupplierBalanceAdjustmentRequest usdCorrection = new SupplierBalanceAdjustmentRequest();
        usdCorrection.setAmount(new BigDecimal("0.025"));
        usdCorrection.setDirection(SupplierBalanceAdjustment.Direction.CREDIT);
        usdCorrection.setType(SupplierBalanceAdjustment.AdjustmentType.CORRECTION);
        usdCorrection.setCurrencyMode("USD");
        usdCorrection.setCurrencyRate(BigDecimal.ONE);
        usdCorrection.setNote(NOTE_PREFIX
                + " offsets adjustments #4 (+335.00) / #5 (-335.025), a credit/debit memo pair "
                + "2.5 cents short of netting to zero.");
        supplierBalanceAdjustmentService.create(SUPPLIER_ID, usdCorrection);

        // --- SYP correction: offsets adjustment #6 (-SYP 0.02), which had no
        // matching entry.
        SupplierBalanceAdjustmentRequest sypCorrection = new SupplierBalanceAdjustmentRequest();
        sypCorrection.setAmount(new BigDecimal("0.02"));
        sypCorrection.setDirection(SupplierBalanceAdjustment.Direction.CREDIT);
        sypCorrection.setType(SupplierBalanceAdjustment.AdjustmentType.CORRECTION);
        sypCorrection.setCurrencyMode("SYP");
        sypCorrection.setCurrencyRate(new BigDecimal("133"));
        sypCorrection.setNote(NOTE_PREFIX
                + " offsets adjustment #6 (-SYP 0.02), which had no matching entry.");
        supplierBalanceAdjustmentService.create(SUPPLIER_ID, sypCorrection);

        log.info("Daman1Supplier8ResidueCorrectionRunner: posted USD +0.025 and SYP +0.02 CORRECTION "
                + "adjustments for supplier {}", SUPPLIER_ID);
    }

    private boolean fingerprintMatches() {
        List<Map<String, Object>> rows;
        try {
            rows = jdbcTemplate.queryForList(
                    "SELECT id, amount, direction, type, currency_mode, display_amount FROM supplier_balance_adjustments "
                    + "WHERE supplier_id = ? AND id IN (4, 5, 6)",
                    SUPPLIER_ID);
        } catch (Exception e) {
            // Adjustments table might not exist yet — treat as a non-match.
            return false;
        }
        if (rows.size() != 3) return false;

        boolean id4ok = false, id5ok = false, id6ok = false;
        for (Map<String, Object> row : rows) {
            long id = ((Number) row.get("id")).longValue();
            BigDecimal amount = toBd(row.get("amount"));
            BigDecimal displayAmount = toBd(row.get("display_amount"));
            String direction = (String) row.get("direction");
            String type = (String) row.get("type");
            String currency = (String) row.get("currency_mode");

            if (id == 4L) {
                id4ok = amount != null && amount.subtract(new BigDecimal("335"))
                        .abs().compareTo(new BigDecimal("0.001")) < 0
                        && "CREDIT".equals(direction)
                        && "DEBIT_MEMO".equals(type)
                        && "USD".equals(currency);
            } else if (id == 5L) {
                id5ok = amount != null && amount.subtract(new BigDecimal("335.025"))
                        .abs().compareTo(new BigDecimal("0.001")) < 0
                        && "DEBIT".equals(direction)
                        && "CREDIT_MEMO".equals(type)
                        && "USD".equals(currency);
            } else if (id == 6L) {
                id6ok = displayAmount != null && displayAmount.subtract(new BigDecimal("0.02"))
                        .abs().compareTo(new BigDecimal("0.001")) < 0
                        && "DEBIT".equals(direction)
                        && "CREDIT_MEMO".equals(type)
                        && "SYP".equals(currency);
            }
        }
        return id4ok && id5ok && id6ok;
    }

    private static BigDecimal toBd(Object value) {
        if (value == null) return null;
        return (value instanceof BigDecimal bd) ? bd : new BigDecimal(value.toString());
    }
}
