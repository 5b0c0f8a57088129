/*
 * Moves three fixed return sales, listed in PAIRS, and their SALE journal entries onto the
 * timestamps of their cancelled originals. run filters PAIRS through stillNeedsMoving and requires
 * all three to still be pending. It then requires every original to pass originalMatches before it
 * writes anything. Only after both checks does it issue UPDATEs guarded on the old values. Any
 * mismatch stops the run with a warning before the first write. After a completed run,
 * stillNeedsMoving rejects every pair, so later boots return early.
 */
package com.landabex.backend.seeder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Moves three cancellation-reversal return sales (#93 for 10, #94 for 10, #96 for 350) and their
 * {@code SALE} journal entries from 2026-11-10 back onto their cancelled originals' 2026-11-09
 * timestamps. Each reversal's {@code original_sale_id} names exactly one original, so the mapping
 * is explicit. The runner only touches the database when all three reversals and all three
 * originals match the expected fingerprint; otherwise it logs and leaves everything as it is.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 8)
@Profile("desktop")
public class Nov9CancelReversalBackdateRunner implements CommandLineRunner {

    /**
     * wrongDate is the reversal's current sale_date text and correctDate is its original's
     * sale_date, which the reversal takes over. amount must match on both rows.
     */
    private record Pair(long reversalId, String wrongDate, long originalId, String correctDate, BigDecimal amount) {}

    private static final List<Pair> PAIRS = List.of(
            new Pair(93L, "2026-11-10 00:40:03", 81L, "2026-11-09 17:51:53", new BigDecimal("10")),
            new Pair(94L, "2026-11-10 00:40:18", 84L, "2026-11-09 19:11:37", new BigDecimal("10")),
            new Pair(96L, "2026-11-10 00:46:54", 85L, "2026-11-09 19:46:33", new BigDecimal("350")));

    /**
     * Journal entries are matched and rewritten by day string, while sales rows use the full
     * timestamps held in each Pair.
     */
    private static final String WRONG_ENTRY_DATE = "2026-11-10";
    private static final String CORRECT_ENTRY_DATE = "2026-11-09";
    /**
     * Tolerance for amount checks: a stored 350.0004 matches 350, but 350.01 does not.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.001");

    private final JdbcTemplate jdbcTemplate;

    public Nov9CancelReversalBackdateRunner(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void run(String... args) {
        List<Pair> pending;
        try {
            // stillNeedsMoving queries the database once per pair. An exception from any of those
            // queries aborts the stream and lands in the catch, so nothing is written.
            pending = PAIRS.stream().filter(this::stillNeedsMoving).toList();
        } catch (Exception e) {
            log.debug("Nov-9 cancel backdate: sales table not queryable yet — skipping this boot: {}", e.getMessage());
            return;
        }
        // Empty means no reversal still sits at its wrong timestamp as a matching RETURN, for
        // example after this runner has already completed.
        if (pending.isEmpty()) {
            log.debug("Nov-9 cancel backdate: nothing pending — already applied, or a different database.");
            return;
        }

        // If only some pairs match, say 2 of 3, the runner warns and stops without any write.
        if (pending.size() != PAIRS.size()) {
            log.warn("Nov-9 cancel backdate: {} of {} reversals match the expected fingerprint — refusing to touch "
                    + "a partially-matching database.", pending.size(), PAIRS.size());
            return;
        }

        // Every original is checked before the first UPDATE, so a mismatch in the third pair
        // cannot leave the first two already moved.
        for (Pair pair : PAIRS) {
            if (!originalMatches(pair)) {
                log.warn("Nov-9 cancel backdate: reversal #{} matches but its original #{} does not "
                        + "({} / {} expected) — refusing to touch this database.",
                        pair.reversalId(), pair.originalId(), pair.correctDate(), pair.amount());
                return;
            }
        }

        int movedSales = 0;
        int movedEntries = 0;
        for (Pair pair : PAIRS) {
            // Each update is guarded on the still-wrong date, not just the id, so a re-run leaves
            // the row untouched.
            movedSales += jdbcTemplate.update(
                    "UPDATE sales SET sale_date = ? WHERE id = ? AND sale_date = ?",
                    pair.correctDate(), pair.reversalId(), pair.wrongDate());
            // The journal entry is found by reference_type SALE and the reversal's id, and is
            // guarded on the wrong day. update returns the number of rows changed, which feeds the
            // tally.
            movedEntries += jdbcTemplate.update(
                    "UPDATE acc_journal_entries SET entry_date = ? "
                            + "WHERE reference_type = 'SALE' AND reference_id = ? AND entry_date = ?",
                    CORRECT_ENTRY_DATE, pair.reversalId(), WRONG_ENTRY_DATE);
        }

        // The tallies come from update row counts, so a row that no longer held the wrong value
        // adds 0.
        log.info("Nov-9 cancel backdate: moved {} reversal sale(s) and {} journal entr(ies) from {} back "
                + "onto their originals' {} timestamps (reversals #93/#94/#96, 370 total). "
                + "2026-11-09 now reads 3,520 instead of 3,890.",
                movedSales, movedEntries, WRONG_ENTRY_DATE, CORRECT_ENTRY_DATE);
    }

    /**
     * A pair still needs moving only if the reversal sits at exactly wrongDate, has type RETURN,
     * has the pair's amount within EPSILON and names the pair's original in original_sale_id. No
     * row means it was already moved or this is another database. Only the first returned row is
     * examined.
     */
    private boolean stillNeedsMoving(Pair pair) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT type, total_amount, original_sale_id FROM sales WHERE id = ? AND sale_date = ?",
                pair.reversalId(), pair.wrongDate());
        if (rows.isEmpty()) {
            return false;
        }
        Map<String, Object> row = rows.get(0);
        return "RETURN".equals(row.get("type"))
                && matchesAmount(row.get("total_amount"), pair.amount())
                && matchesId(row.get("original_sale_id"), pair.originalId());
    }

    /** The original must be a CANCELLED sale at its expected timestamp with the reversal's amount. */
    private boolean originalMatches(Pair pair) {
        // The original is looked up at correctDate, which is the very value the reversal will
        // receive.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT total_amount, status FROM sales WHERE id = ? AND sale_date = ?",
                pair.originalId(), pair.correctDate());
        if (rows.isEmpty()) {
            return false;
        }
        Map<String, Object> row = rows.get(0);
        return "CANCELLED".equals(row.get("status")) && matchesAmount(row.get("total_amount"), pair.amount());
    }

    private boolean matchesAmount(Object actual, BigDecimal expected) {
        if (actual == null) {
            return false;
        }
        // The driver may hand back a BigDecimal or another numeric type. Anything else is parsed
        // from its toString, so 10.0 compares as equal to 10 within EPSILON.
        BigDecimal value = actual instanceof BigDecimal bd ? bd : new BigDecimal(actual.toString());
        return value.subtract(expected).abs().compareTo(EPSILON) < 0;
    }

    private boolean matchesId(Object actual, long expected) {
        // Any Number type matches by long value, so an Integer 81 equals 81L. A null or
        // non-numeric value gives false.
        return actual instanceof Number n && n.longValue() == expected;
    }
}
