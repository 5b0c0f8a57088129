/*
 * Builds the summary behind the notification bell: three counts (expired batches, critical
 * batches, out-of-stock products) plus a short list of alert items. Two capped, paged repository
 * queries supply the items. One returns out-of-stock products; the other returns batches whose
 * expiry falls before a fixed day window ahead. Each row becomes a NotificationItemDto with a
 * type, colour, product search link and a hand-built JSON payload, paired with an integer urgency
 * score. The merged list is sorted by that score, highest first, and then the scores are dropped.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.GlobalNotificationSummaryDto;
import com.landabex.backend.dto.NotificationItemDto;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.ExpiryAlertService;
import com.landabex.backend.service.NotificationService;
import com.landabex.backend.util.DbUtil;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Notification aggregator for the bell popup.
 *
 * Two focused query methods each return at most {@value TOP_PER_CATEGORY} rows:
 *   • fetchTopOutOfStockAlerts()
 *   • fetchTopExpiryAlerts()
 *
 * The two result-sets are merged in Java and sorted by urgency score.
 */
@Service
@RequiredArgsConstructor
public class NotificationServiceImpl implements NotificationService {

    /**
     * Caps each of the two queries separately, so the alert list holds at most 10 items.
     */
    private static final int TOP_PER_CATEGORY = 5;
    /**
     * No locale is passed, so the month abbreviation follows the JVM default locale.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("dd MMM yyyy");

    /**
     * Supplies the expired and critical batch counts; the severity labels themselves come from the
     * static ExpiryAlertServiceImpl.resolveSeverity.
     */
    private final ExpiryAlertService expiryAlertService;
    private final ProductRepository productRepository;
    private final ProductBatchRepository productBatchRepository;

    @Override
    @Transactional(readOnly = true)
    public GlobalNotificationSummaryDto getGlobalSummary() {

        // Counts every out-of-stock product, so this number can exceed the at most five
        // out-of-stock items that appear in the list.
        Long outOfStock = productRepository.countOutOfStockProducts();

        // Fetch only the top rows of each category
        List<ScoredAlert> scoredAlerts = new ArrayList<>();
        scoredAlerts.addAll(fetchTopOutOfStockAlerts());
        scoredAlerts.addAll(fetchTopExpiryAlerts());

        // Sort by urgency score, highest first
        scoredAlerts.sort(Comparator.comparingInt(ScoredAlert::score).reversed());
        // List.sort is stable, so equal scores (every out-of-stock row scores 5000) keep the order
        // the repository returned them in.
        List<NotificationItemDto> recentAlerts = scoredAlerts.stream()
                .map(ScoredAlert::item)
                .toList();

        // Each count is clamped into int range by toInt before it goes into the DTO.
        return new GlobalNotificationSummaryDto(
                toInt(expiryAlertService.countExpiredBatches()),
                toInt(expiryAlertService.countCriticalBatches()),
                toInt(outOfStock),
                recentAlerts
        );
    }

    // ─── Targeted fetch helpers ───────────────────────────────────────────────

    /**
     * Fetches up to {@value TOP_PER_CATEGORY} out-of-stock products from the DB
     * in a single paged query.
     */
    private List<ScoredAlert> fetchTopOutOfStockAlerts() {
        // Each row is expected to hold the product id at index 0 and the name at index 1; the
        // query asks for page 0 with TOP_PER_CATEGORY rows.
        List<Object[]> rows = productRepository.findTopOutOfStockRows(
                PageRequest.of(0, TOP_PER_CATEGORY));

        List<ScoredAlert> alerts = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Plain casts are used here, unlike the expiry path that converts ids through DbUtil,
            // so the query must return a Long and a String.
            Long productId   = (Long)  row[0];
            String productName = (String) row[1];

            String encodedName = encodeQueryParam(productName);
            NotificationItemDto item = new NotificationItemDto(
                    "OUT_OF_STOCK",
                    productName,
                    "0 units on hand",
                    "red",
                    "/products?search=" + encodedName,
                    buildProductPayload(productId, productName)
            );
            // Fixed score: ranks below the EXPIRED/CRITICAL/WARNING/SOON expiry items
            alerts.add(new ScoredAlert(item, 5_000));
        }
        return alerts;
    }

    /**
     * Fetches up to {@value TOP_PER_CATEGORY} expiry alert rows with an expiry date up to 30 days ahead.
     */
    private List<ScoredAlert> fetchTopExpiryAlerts() {
        // Today is read once so every row's day count and the window end share the same reference
        // date.
        LocalDate today     = LocalDate.now();
        LocalDate untilDate = today.plusDays(ExpiryAlertService.DEFAULT_WITHIN_DAYS); // fixed window

        Page<Object[]> batchPage =
                productBatchRepository.findExpiryAlertRows(untilDate,
                        PageRequest.of(0, TOP_PER_CATEGORY));

        List<ScoredAlert> alerts = new ArrayList<>(
                batchPage.getNumberOfElements());

        for (Object[] row : batchPage.getContent()) {
            // Column layout: 0 batch id, 1 product id, 2 product name, 4 expiry date, 5 quantity,
            // 6 base unit; index 3 is not read here.
            Long       batchId     = DbUtil.toLong(row[0]);
            Long       productId   = DbUtil.toLong(row[1]);
            String     productName = (String)    row[2];
            LocalDate  expiryDate  = (LocalDate) row[4];
            BigDecimal qty         = DbUtil.toDecimal(row[5]);
            // A missing base unit is shown as "piece".
            String     baseUnit    = row[6] != null ? (String) row[6] : "piece";

            // Negative once the date has passed: an expiry two days ago gives -2, and today gives
            // 0.
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, expiryDate);
            // The colour and score switches below expect EXPIRED, CRITICAL, WARNING or SOON; any
            // other label becomes blue with score 0.
            String type  = ExpiryAlertServiceImpl.resolveSeverity(daysUntilExpiry);
            String color = resolveExpiryColor(type);

            // The quantity label joins the trimmed amount and the unit, so 12.500 with unit kg
            // gives "12.5 kg".
            String previewDetails = buildExpirySubtitle(daysUntilExpiry, expiryDate, stripTrailingZeros(qty) + " " + baseUnit);
            String encodedName    = encodeQueryParam(productName);

            NotificationItemDto item = new NotificationItemDto(
                    type,
                    productName,
                    previewDetails,
                    color,
                    "/products?search=" + encodedName,
                    buildBatchPayload(productId, productName, batchId, expiryDate)
            );
            alerts.add(new ScoredAlert(item, expiryUrgencyScore(type, daysUntilExpiry)));
        }
        return alerts;
    }

    // ─── Static helpers ──────────────────────────────────────────────────────

    private static String resolveExpiryColor(String type) {
        // SOON and any unrecognised type fall through to blue.
        return switch (type) {
            case "EXPIRED", "CRITICAL" -> "red";
            case "WARNING"             -> "yellow";
            default                    -> "blue";
        };
    }

    /**
     * Each severity gets its own 10,000-wide band, and the bonus inside a band grows as expiry
     * nears or recedes. EXPIRED three days ago: 40,000 + 3 = 40,003. CRITICAL with 1 day left:
     * 30,000 + 2. WARNING with 5 days: 20,002. SOON with 20 days: 10,010. Math.max keeps the bonus
     * from going negative past each threshold, and the 9,999 cap keeps long-expired batches inside
     * their band.
     */
    private static int expiryUrgencyScore(String type, long daysUntilExpiry) {
        return switch (type) {
            case "EXPIRED"  -> 40_000 + (int) Math.min(9_999, -daysUntilExpiry);
            case "CRITICAL" -> 30_000 + (int) Math.max(0, 3  - daysUntilExpiry);
            case "WARNING"  -> 20_000 + (int) Math.max(0, 7  - daysUntilExpiry);
            case "SOON"     -> 10_000 + (int) Math.max(0, 30 - daysUntilExpiry);
            default         -> 0;
        };
    }

    /**
     * Example: days -1 with quantity label "5 piece" gives "5 piece · expired 1 day ago (…)"; 0
     * and 1 get the words today and tomorrow; larger values give "N days left".
     */
    private static String buildExpirySubtitle(long days, LocalDate date, String qtyLabel) {
        String dateLabel = date.format(DATE_FMT);
        if (days < 0) {
            long ago = -days;
            return qtyLabel + " · expired " + ago + (ago == 1 ? " day" : " days") + " ago (" + dateLabel + ")";
        }
        if (days == 0) return qtyLabel + " · expires today (" + dateLabel + ")";
        if (days == 1) return qtyLabel + " · expires tomorrow (" + dateLabel + ")";
        return qtyLabel + " · " + days + " days left (" + dateLabel + ")";
    }

    /**
     * toPlainString avoids exponent form: 10.00 strips to 1E+1, which prints here as "10"; a null
     * quantity prints as "0".
     */
    private static String stripTrailingZeros(BigDecimal v) {
        return v == null ? "0" : v.stripTrailingZeros().toPlainString();
    }

    /**
     * URLEncoder form-encodes a space as '+', so "Olive Oil" first becomes "Olive+Oil" and then
     * "Olive%20Oil". A literal '+' in the name is already %2B, so only spaces are affected; null
     * encodes as an empty string.
     */
    private static String encodeQueryParam(String value) {
        return URLEncoder.encode(value == null ? "" : value,
                StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Produces a JSON object by string concatenation; the id is written unquoted and the name goes
     * through escapeJson.
     */
    private static String buildProductPayload(Long productId, String productName) {
        return "{\"productId\":" + productId
                + ",\"productName\":\"" + escapeJson(productName) + "\"}";
    }

    /**
     * The expiry date is written with LocalDate.toString, which is ISO yyyy-MM-dd.
     */
    private static String buildBatchPayload(Long productId, String productName,
                                            Long batchId, LocalDate expiryDate) {
        return "{\"productId\":" + productId
                + ",\"productName\":\"" + escapeJson(productName) + "\""
                + ",\"batchId\":" + batchId
                + ",\"expiryDate\":\"" + expiryDate + "\"}";
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled: a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Clamps only the upper end; negative values are cast unchanged.
     */
    private static int toInt(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * Lightweight record to hold a NotificationItemDto together with its urgency score
     * for in-Java sorting.
     */
    private record ScoredAlert(NotificationItemDto item, int score) {}
}
