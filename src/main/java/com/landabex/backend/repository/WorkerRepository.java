/*
 * Spring Data JPA repository for Worker rows. Derived query methods list workers, find the active
 * worker of a user account and test for name clashes. One native SQL query gathers the per-line
 * data used for commissions and returns raw rows for the caller to convert.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Worker;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * findCommissionLines rows follow the SELECT order: 0 line id, 1 worker id, 2 sale id, 3 sale
 * date, 4 sale type, 5 item name, then quantity, line total, sale sub-total, base amount and
 * commission rate, all as strings. The sub-total sums every line of the sale, including lines with
 * no worker. For example, a sale with 2 × 15 (worker set) and 1 × 40 (no worker) yields one row
 * with line total 30 and sub-total 70.
 */
@Repository
public interface WorkerRepository extends JpaRepository<Worker, Long> {

    /** Active workers first, then inactive, each group by name. */
    List<Worker> findAllByOrderByActiveDescNameAsc();

    /** The active worker linked to a given user account, if any. */
    Optional<Worker> findFirstByUserIdAndActiveTrue(Long userId);

    /** Duplicate-name guard, case-insensitive. */
    boolean existsByNameIgnoreCaseAndIdNot(String name, Long id);
    /**
     * Same clash test over every row, for a worker that has no id yet. The IdNot form skips the
     * given id, so a worker can keep its own name on update.
     */
    boolean existsByNameIgnoreCase(String name);

    /**
     * One row per sale line with a worker set, for ACTIVE sales in the
     * {@code [start, end)} window. Each row carries the line's quantity and
     * line total, the sub-total of all lines of its sale and the sale's base
     * (or total) amount. Lines of a sale whose original sale was CANCELLED
     * are excluded.
     *
     * <p>Rows are ordered by {@code sale_date ASC, si.id ASC}.
     */
    @Query(value = "SELECT si.id, si.worker_id, s.id, s.sale_date, s.type, "
            + "COALESCE(si.custom_name, p.name), "
            + "CAST(si.quantity AS TEXT), CAST(si.price_per_item * si.quantity AS TEXT), "
            + "CAST(sub.sale_subtotal AS TEXT), CAST(COALESCE(s.base_amount, s.total_amount) AS TEXT), "
            + "CAST(si.commission_rate AS TEXT) "
            + "FROM sale_items si JOIN sales s ON si.sale_id = s.id "
            + "LEFT JOIN products p ON si.product_id = p.id "
            // Sub-total of every line of each sale in the window.
            + "JOIN (SELECT si3.sale_id AS sale_id, SUM(si3.price_per_item * si3.quantity) AS sale_subtotal "
            + "      FROM sale_items si3 JOIN sales s3 ON si3.sale_id = s3.id "
            + "      WHERE s3.sale_date >= :start AND s3.sale_date < :end GROUP BY si3.sale_id) sub ON sub.sale_id = s.id "
            // Amounts are cast to TEXT so they come back as strings.
            + "WHERE si.worker_id IS NOT NULL AND s.status = 'ACTIVE' "
            + "AND NOT EXISTS (SELECT 1 FROM sales oc "
            // Only a sale whose original was CANCELLED is excluded; a NULL original is kept.
            + "WHERE oc.id = s.original_sale_id AND oc.status = 'CANCELLED') "
            + "AND s.sale_date >= :start AND s.sale_date < :end "
            + "ORDER BY s.sale_date ASC, si.id ASC", nativeQuery = true)
    List<Object[]> findCommissionLines(@Param("start") String start,
                                       @Param("end") String end);
}
