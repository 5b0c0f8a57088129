package com.landabex.backend.seeder;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Removes the bracketed migration marker containing {@code راجع إضافة رأس المال بتاريخ} from the
 * notes of {@code payments} and {@code shareholder_transactions} rows.
 *
 * <p>Idempotent: it strips only when the marker is still present, so it is a no-op once
 * nothing remains to clean.
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
@Profile("desktop")
@RequiredArgsConstructor
public class GeneralDepositMarkerCleanupRunner implements CommandLineRunner {

    /** Phrase that identifies the migration marker in a note. */
    private static final String MARKER_PHRASE = "راجع إضافة رأس المال بتاريخ";

    /**
     * Matches one {@code [ … ]} token containing the marker phrase (no {@code ]} inside it), plus
     * any whitespace that follows it.
     */
    private static final Pattern MARKER = Pattern.compile(
            "\\[[^\\]]*" + Pattern.quote(MARKER_PHRASE) + "[^\\]]*\\]\\s*"
    );

    private final JdbcTemplate jdbcTemplate;

    @Override
    public void run(String... args) {
        int p = strip("payments");
        int s = strip("shareholder_transactions");
        if (p > 0 || s > 0) {
            log.info("GeneralDepositMarkerCleanupRunner: stripped the migration marker "
                    + "from {} payment note(s) and {} shareholder-transaction note(s)", p, s);
        }
    }

    /**
     * Strips the marker from every matching note in the given table. If the table is not
     * queryable yet, the run is skipped instead of crashing startup.
     */
    private int strip(String table) {
        List<Map<String, Object>> rows;
        try {
            rows = jdbcTemplate.queryForList(
                    "SELECT id, notes FROM " + table + " WHERE notes LIKE ?",
                    "%" + MARKER_PHRASE + "%");
        } catch (Exception e) {
            log.debug("GeneralDepositMarkerCleanupRunner: {} not queryable yet — skipping this boot: {}",
                    table, e.getMessage());
            return 0;
        }
        int fixed = 0;
        for (Map<String, Object> row : rows) {
            Object idObj = row.get("id");
            Object notesObj = row.get("notes");
            if (idObj == null || notesObj == null) {
                continue;
            }
            String notes = notesObj.toString();
            String cleaned = MARKER.matcher(notes).replaceAll("").strip();
            // A note that was nothing but the marker collapses to ""; store SQL NULL rather than an
            // empty string.
            if (!cleaned.equals(notes)) {
                jdbcTemplate.update("UPDATE " + table + " SET notes = ? WHERE id = ?",
                        cleaned.isEmpty() ? null : cleaned, ((Number) idObj).longValue());
                fixed++;
            }
        }
        return fixed;
    }
}
