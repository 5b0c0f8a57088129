/*
 * Serves expiry alerts and counts for product batches from ProductBatchRepository queries, all
 * relative to today's date. The paged alert list clamps its inputs, fetches raw rows up to a
 * cutoff date, and turns each row into a DTO with days left and a severity label from
 * resolveSeverity. The three count methods ask the repository for expired, expiring-soon and
 * critical batch totals and turn a null count into zero.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.ExpiryAlertDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.service.ExpiryAlertService;
import com.landabex.backend.util.DbUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ExpiryAlertServiceImpl implements ExpiryAlertService {

    private final ProductBatchRepository productBatchRepository;

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<ExpiryAlertDto> getExpiryAlerts(int withinDays, int page, int size) {
        // Non-positive inputs fall back: withinDays to DEFAULT_WITHIN_DAYS, a negative page to 0,
        // and a size of 0 or less to 10.
        withinDays = withinDays > 0 ? withinDays : DEFAULT_WITHIN_DAYS;
        page       = Math.max(0, page);
        size       = size > 0 ? size : 10;

        LocalDate today     = LocalDate.now();
        // Today plus the window, so a window of 30 days from the 1st gives the 31st as the cutoff.
        LocalDate untilDate = today.plusDays(withinDays);
        Pageable pageable   = PageRequest.of(page, size);

        // The query returns positional Object[] rows rather than entities, so toDto depends on the
        // select's column order.
        Page<Object[]> batchPage = productBatchRepository.findExpiryAlertRows(untilDate, pageable);

        List<ExpiryAlertDto> alerts = batchPage.getContent().stream()
                .map(row -> toDto(row, today))
                .collect(Collectors.toList());

        PaginatedResponse<ExpiryAlertDto> response = new PaginatedResponse<>();
        response.setContent(alerts);
        // The response echoes the normalized page and size, not the raw arguments.
        response.setPage(page);
        response.setSize(size);
        response.setTotalElements(batchPage.getTotalElements());
        response.setTotalPages(batchPage.getTotalPages());
        response.setFirst(batchPage.isFirst());
        response.setLast(batchPage.isLast());
        return response;
    }

    @Override
    @Transactional(readOnly = true)
    public long countExpiredBatches() {
        LocalDate today = LocalDate.now();
        Long count = productBatchRepository.countExpiredBatches(today);
        // A null count from the repository is reported as 0.
        return count != null ? count : 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long countExpiringSoonBatches(int withinDays) {
        withinDays = withinDays > 0 ? withinDays : DEFAULT_WITHIN_DAYS;
        LocalDate today = LocalDate.now();
        LocalDate until = today.plusDays(withinDays);
        Long count = productBatchRepository.countExpiringSoonBatches(today, until);
        return count != null ? count : 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long countCriticalBatches() {
        LocalDate today = LocalDate.now();
        // A three-day window, matching the upper bound of the CRITICAL band in resolveSeverity.
        LocalDate until = today.plusDays(3);
        Long count = productBatchRepository.countCriticalBatches(today, until);
        return count != null ? count : 0;
    }

    /**
     * Columns are read by position: batch id, product id, product name, category name, expiry
     * date, quantity in base units, base unit.
     */
    private static ExpiryAlertDto toDto(Object[] row, LocalDate today) {
        Long      batchId        = DbUtil.toLong(row[0]);
        Long      productId      = DbUtil.toLong(row[1]);
        String    productName    = (String) row[2];
        String    categoryName   = row[3] != null ? (String) row[3] : null;
        LocalDate expiryDate     = (LocalDate) row[4];
        BigDecimal qtyInBaseUnits = DbUtil.toDecimal(row[5]);
        // A missing base unit is shown as "piece".
        String    baseUnit       = row[6] != null ? (String) row[6] : "piece";

        // Negative once the expiry date has passed: expiring today gives 0, yesterday gives -1.
        long daysUntilExpiry = ChronoUnit.DAYS.between(today, expiryDate);
        String severity      = resolveSeverity(daysUntilExpiry);

        return new ExpiryAlertDto(
                batchId, productId, productName, categoryName,
                expiryDate, qtyInBaseUnits, baseUnit,
                daysUntilExpiry, severity
        );
    }

    /**
     * Bands: below 0 is EXPIRED, 0 to 3 CRITICAL, 4 to 7 WARNING, 8 or more SOON, so a batch
     * expiring in 5 days is WARNING.
     */
    static String resolveSeverity(long daysUntilExpiry) {
        if (daysUntilExpiry < 0)  return "EXPIRED";
        if (daysUntilExpiry <= 3) return "CRITICAL";
        if (daysUntilExpiry <= 7) return "WARNING";
        return "SOON";
    }
}
