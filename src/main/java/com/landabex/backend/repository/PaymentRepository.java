/*
 * Declares the data access for the payments ledger as a Spring Data JPA interface, so every method
 * is a query whose implementation Spring Data generates; nothing here holds state. Lookups fetch
 * rows by client, supplier, sale, purchase, group or exact timestamp, while aggregates sum
 * baseAmount or totalAmount and wrap the sum in COALESCE so an empty match yields 0 rather than
 * null. Almost every sum and statement query skips CANCELLED rows, and date windows are half-open
 * (start inclusive, end exclusive), so adjacent windows never count a payment twice.
 * Display-currency queries mix native totals for rows already in the requested currency with base
 * or rate-converted amounts for the rest.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Payment;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data JPA repository for {@link Payment} — the unified ledger that
 * backs both client payments (type = IN) and supplier payments (type = OUT).
 */
@Repository
public interface PaymentRepository extends JpaRepository<Payment, Long> {

    /**
     * Native SQL text, implicitly public static final as an interface field, identical to the
     * query on findGeneralDepositBreakdown; a caller running it must bind :start, :end, :display
     * and :baseCurrency. Rows with no currency_mode are treated as :baseCurrency, so with :display
     * equal to :baseCurrency a null-currency deposit of total 100 adds 100 to native_match_sum,
     * while a deposit in another currency with base_amount 80 adds 80 to other_base_sum. Both sums
     * are cast to TEXT, so results come back as strings that the caller must parse into numbers.
     */
    String GENERAL_DEPOSIT_BREAKDOWN_SQL = "SELECT " +
           "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) = :display THEN p.total_amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
           "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) <> :display THEN p.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
           "FROM payments p " +
           "WHERE p.payment_date >= :start AND p.payment_date < :end " +
           "  AND p.type = 'IN' AND p.payment_category = 'GENERAL_DEPOSIT' " +
           "  AND p.status <> 'CANCELLED'";

    /**
     * Returns every payment sharing the group id, of any status or type; with no OrderBy in the
     * name the row order is not fixed.
     */
    List<Payment> findByPaymentGroupId(String paymentGroupId);

    /**
     * True as soon as one payment of the category exists, cancelled ones included.
     */
    boolean existsByPaymentCategory(Payment.PaymentCategory category);

    /**
     * Matches category and status exactly; rows with other statuses or categories are left out.
     */
    List<Payment> findByPaymentCategoryAndStatus(Payment.PaymentCategory category, Payment.PaymentStatus status);

    /**
     * Newest first, with id descending as the tie-break so payments on the same date keep a stable
     * order. Only rows whose client is set directly match, any type or status; payments reaching
     * the client only through a sale are not returned here.
     */
    List<Payment> findByClient_IdOrderByPaymentDateDescIdDesc(Long clientId);

    /**
     * Supplier counterpart of the client lookup above, with the same date-then-id ordering.
     */
    List<Payment> findBySupplier_IdOrderByPaymentDateDescIdDesc(Long supplierId);

    /**
     * Oldest first by date only, so payments with identical timestamps have no guaranteed relative
     * order. All types and statuses are included.
     */
    List<Payment> findBySale_IdOrderByPaymentDateAsc(Long saleId);

    /**
     * Purchase counterpart of the sale lookup above, with the same ordering.
     */
    List<Payment> findByPurchase_IdOrderByPaymentDateAsc(Long purchaseId);

    /**
     * Same filter and order as the list overload, but returns one page plus a total count from the
     * separate count query that Spring Data runs for Page results.
     */
    Page<Payment> findByClient_IdOrderByPaymentDateDescIdDesc(Long clientId, Pageable pageable);

    /**
     * Paged supplier counterpart, same order as the list overload.
     */
    Page<Payment> findBySupplier_IdOrderByPaymentDateDescIdDesc(Long supplierId, Pageable pageable);

    /**
     * Supplier OUT payments that are ACTIVE (any other status, not just CANCELLED, is excluded)
     * and not yet tied to a purchase, oldest first. The explicit paymentCategory IS NULL branch is
     * needed because a NULL compared with <> is unknown in SQL, which would silently drop
     * uncategorised rows; only FX_SETTLEMENT rows are meant to be filtered out.
     */
    @Query("SELECT p FROM Payment p WHERE p.supplier.id = :supplierId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "AND p.purchase IS NULL " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "AND (p.paymentCategory IS NULL OR p.paymentCategory <> com.landabex.backend.entity.Payment.PaymentCategory.FX_SETTLEMENT) " +
           "ORDER BY p.paymentDate ASC")
    List<Payment> findUnlinkedActiveOutPaymentsForSupplier(@Param("supplierId") Long supplierId);

    /**
     * Client mirror of the query above: ACTIVE IN payments with no sale, excluding FX_SETTLEMENT
     * but keeping rows with no category.
     */
    @Query("SELECT p FROM Payment p WHERE p.client.id = :clientId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "AND p.sale IS NULL " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "AND (p.paymentCategory IS NULL OR p.paymentCategory <> com.landabex.backend.entity.Payment.PaymentCategory.FX_SETTLEMENT) " +
           "ORDER BY p.paymentDate ASC")
    List<Payment> findUnlinkedActiveInPaymentsForClient(@Param("clientId") Long clientId);

    // Active, unlinked FX_SETTLEMENT IN rows of a client recorded at exactly the given timestamp.
    @Query("SELECT p FROM Payment p WHERE p.client.id = :clientId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "AND p.sale IS NULL " +
           "AND p.paymentCategory = com.landabex.backend.entity.Payment.PaymentCategory.FX_SETTLEMENT " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "AND p.paymentDate = :paymentDate")
    List<Payment> findActiveFxSettlementSiblingForClient(
            @Param("clientId") Long clientId,
            @Param("paymentDate") java.time.LocalDateTime paymentDate);

    // Active, unlinked FX_SETTLEMENT OUT rows of a supplier recorded at exactly the given timestamp.
    @Query("SELECT p FROM Payment p WHERE p.supplier.id = :supplierId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "AND p.purchase IS NULL " +
           "AND p.paymentCategory = com.landabex.backend.entity.Payment.PaymentCategory.FX_SETTLEMENT " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "AND p.paymentDate = :paymentDate")
    List<Payment> findActiveFxSettlementSiblingForSupplier(
            @Param("supplierId") Long supplierId,
            @Param("paymentDate") java.time.LocalDateTime paymentDate);

    /**
     * Same as the supplier query that excludes FX_SETTLEMENT, but with no category condition, so
     * FX_SETTLEMENT and null-category rows are returned too, ordered oldest first.
     */
    @Query("SELECT p FROM Payment p WHERE p.supplier.id = :supplierId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "AND p.purchase IS NULL " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "ORDER BY p.paymentDate ASC")
    List<Payment> findUnlinkedActiveOutPaymentsForSupplierAnyCategory(@Param("supplierId") Long supplierId);

    /**
     * Client counterpart of the any-category query: ACTIVE unlinked IN payments of every category.
     */
    @Query("SELECT p FROM Payment p WHERE p.client.id = :clientId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "AND p.sale IS NULL " +
           "AND p.status = com.landabex.backend.entity.Payment.PaymentStatus.ACTIVE " +
           "ORDER BY p.paymentDate ASC")
    List<Payment> findUnlinkedActiveInPaymentsForClientAnyCategory(@Param("clientId") Long clientId);

    /* ── Cashier shift: sum of non-cancelled payments by type ── */
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p WHERE p.shift.id = :shiftId " +
           "AND p.type = :type AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumBaseAmountByShiftAndType(
            @Param("shiftId") Long shiftId,
            @Param("type") Payment.PaymentType type);

    /* ── SUM payments for a date-range + type ── */
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p " +
           "WHERE p.paymentDate >= :start AND p.paymentDate < :end " +
           "AND p.type = :type " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumBaseAmountInRangeAndType(
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end,
            @Param("type") Payment.PaymentType type);

    /*
     * Breakdown for a date-range + type: one row
     * [nativeMatchSum, otherBaseSum]. nativeMatchSum sums total_amount of
     * payments in the :display currency (missing currency counts as :base);
     * otherBaseSum sums base_amount of all other payments.
     */
    @Query(value = "SELECT " +
           "  COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :base) = :display THEN p.total_amount ELSE 0 END), 0) AS nativeMatchSum, " +
           "  COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :base) != :display THEN p.base_amount ELSE 0 END), 0) AS otherBaseSum " +
           "FROM payments p " +
           "WHERE p.payment_date >= :start AND p.payment_date < :end " +
           "  AND p.type = :type " +
           "  AND p.status <> 'CANCELLED'",
           nativeQuery = true)
    List<Object[]> findPaymentBreakdownInRangeAndType(
            @Param("start") String start,
            @Param("end") String end,
            @Param("type") String type,
            @Param("display") String display,
            @Param("base") String base);

    /* ── SUM payments by type ALL-TIME ── */
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p " +
           "WHERE p.type = :type " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumBaseAmountByType(@Param("type") Payment.PaymentType type);

    // Sum of non-cancelled GENERAL_DEPOSIT IN payments in a date range.
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p " +
           "WHERE p.paymentDate >= :start AND p.paymentDate < :end " +
           "  AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "  AND p.paymentCategory = com.landabex.backend.entity.Payment.PaymentCategory.GENERAL_DEPOSIT " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumGeneralDepositsInRange(
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    /* ── Per-currency breakdown for a date-range + type ── */
    @Query("SELECT p.currencyMode, COALESCE(SUM(p.totalAmount),0) FROM Payment p " +
           "WHERE p.paymentDate >= :start AND p.paymentDate < :end " +
           "AND p.type = :type " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "GROUP BY p.currencyMode")
    List<Object[]> sumPaymentsByCurrencyInRangeAndType(
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end,
            @Param("type") Payment.PaymentType type);

    /* ── Per-currency breakdown ALL-TIME by type ─────────── */
    @Query("SELECT p.currencyMode, COALESCE(SUM(p.totalAmount),0) FROM Payment p " +
           "WHERE p.type = :type " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "GROUP BY p.currencyMode")
    List<Object[]> sumTotalAmountByTypeAllTime(
            @Param("type") Payment.PaymentType type);

    /* ── Per-currency breakdown UP TO a specific date by type ── */
    @Query("SELECT p.currencyMode, COALESCE(SUM(p.totalAmount),0) FROM Payment p " +
           "WHERE p.type = :type AND p.paymentDate < :end " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "GROUP BY p.currencyMode")
    List<Object[]> sumTotalAmountByTypeUpTo(
            @Param("type") Payment.PaymentType type,
            @Param("end") LocalDateTime end);

    /* ── Client / supplier statement: totals from payments only ──────── */
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p " +
           "WHERE p.client.id = :clientId AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "  AND p.paymentDate < :before " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumClientPaymentsBefore(
            @Param("clientId") Long clientId,
            @Param("before") LocalDateTime before);

    /**
     * Sums base amounts of non-cancelled supplier OUT payments strictly before the cutoff, giving
     * a payments-only opening figure. A payment stamped exactly at the cutoff is excluded here but
     * included by findSupplierPaymentsInRange when start equals the cutoff, so it is counted once.
     * No rows yields 0.
     */
    @Query("SELECT COALESCE(SUM(p.baseAmount),0) FROM Payment p " +
           "WHERE p.supplier.id = :supplierId AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "  AND p.paymentDate < :before " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumSupplierPaymentsBefore(
            @Param("supplierId") Long supplierId,
            @Param("before") LocalDateTime before);

    /**
     * Non-cancelled client IN payments in [start, end), ordered by date then id so same-timestamp
     * rows come out in a fixed order. Only payments with the client set directly match.
     */
    @Query("SELECT p FROM Payment p WHERE p.client.id = :clientId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "  AND p.paymentDate >= :start AND p.paymentDate < :end " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "ORDER BY p.paymentDate ASC, p.id ASC")
    List<Payment> findClientPaymentsInRange(
            @Param("clientId") Long clientId,
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    /**
     * Supplier counterpart: non-cancelled OUT payments in [start, end), ordered by date then id.
     */
    @Query("SELECT p FROM Payment p WHERE p.supplier.id = :supplierId " +
           "AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "  AND p.paymentDate >= :start AND p.paymentDate < :end " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "ORDER BY p.paymentDate ASC, p.id ASC")
    List<Payment> findSupplierPaymentsInRange(
            @Param("supplierId") Long supplierId,
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    /** Non-cancelled OUT payments toward a supplier not tied to a specific purchase invoice. */
    @Query("SELECT p FROM Payment p WHERE p.supplier.id = :supplierId " +
           "  AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "  AND p.purchase IS NULL " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "ORDER BY p.paymentDate ASC, p.id ASC")
    List<Payment> findUnallocatedOutPaymentsForSupplier(@Param("supplierId") Long supplierId);

    /* ── Id lookups ─────────────────────────────────────────────────── */

    @Query("SELECT p.id FROM Payment p WHERE p.paymentCategory = com.landabex.backend.entity.Payment.PaymentCategory.GENERAL_DEPOSIT")
    List<Long> findAllGeneralDepositIds();

    /**
     * Returns every payment id regardless of status or category, loading only the id column rather
     * than whole entities.
     */
    @Query("SELECT p.id FROM Payment p")
    List<Long> findAllIds();

    /* ── Sale/Purchase detail: linked payments (exclude CANCELLED) ──── */
    @Query("SELECT COALESCE(SUM(p.baseAmount), 0) FROM Payment p " +
           "WHERE p.sale.id = :saleId AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumLinkedPaymentsForSale(@Param("saleId") Long saleId);

    /**
     * Total paid toward a sale, expressed in display currency mode. Each non-cancelled IN row
     * whose currency (null read as baseCurrency) equals mode adds its totalAmount unchanged; every
     * other row adds baseAmount times rate, so rate must convert one base unit into mode. Example:
     * mode M, one row in M with totalAmount 40 and one row in another currency with baseAmount 100
     * and rate 0.01 gives 40 + 1 = 41. OUT rows linked to the sale are ignored.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.currencyMode, :baseCurrency) = :mode THEN p.totalAmount ELSE p.baseAmount * :rate END), 0) FROM Payment p " +
           "WHERE p.sale.id = :saleId AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumLinkedPaymentsDisplayForSale(@Param("saleId") Long saleId, @Param("mode") String mode, @Param("baseCurrency") String baseCurrency, @Param("rate") BigDecimal rate);

    /**
     * Purchase counterpart of the display-currency sum, counting only non-cancelled OUT rows
     * linked to the purchase.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.currencyMode, :baseCurrency) = :mode THEN p.totalAmount ELSE p.baseAmount * :rate END), 0) FROM Payment p " +
           "WHERE p.purchase.id = :purchaseId AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumLinkedPaymentsDisplayForPurchase(@Param("purchaseId") Long purchaseId, @Param("mode") String mode, @Param("baseCurrency") String baseCurrency, @Param("rate") BigDecimal rate);

    /**
     * Sums baseAmount of every non-cancelled payment linked to the purchase, with no type filter,
     * so both IN and OUT linked rows add to the total.
     */
    @Query("SELECT COALESCE(SUM(p.baseAmount), 0) FROM Payment p " +
           "WHERE p.purchase.id = :purchaseId AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    BigDecimal sumLinkedPaymentsForPurchase(@Param("purchaseId") Long purchaseId);

    /* ── Final purchase balances ────────────────────────────────────── */
    /* Purchase ids that have at least one linked, non-cancelled OUT payment. */
    @Query("SELECT DISTINCT p.purchase.id FROM Payment p " +
           "WHERE p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "  AND p.purchase IS NOT NULL " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED")
    List<Long> findDistinctPurchaseIdsWithLinkedOutPayments();

    /* ── Ledger / payments register ─────────────────────────────────── */
    @Query("SELECT p FROM Payment p WHERE " +
           "(:from IS NULL OR p.paymentDate >= :from) AND " +
           "(:to IS NULL OR p.paymentDate < :to) AND " +
           "(:clientId IS NULL OR p.client.id = :clientId) AND " +
           "(:supplierId IS NULL OR p.supplier.id = :supplierId) AND " +
           "(:type IS NULL OR p.type = :type) AND " +
           "(:status IS NULL OR p.status = :status) AND " +
           "(:category IS NULL OR p.paymentCategory = :category) AND " +
           "(:search IS NULL OR LOWER(p.receiptNumber) LIKE LOWER(CONCAT('%', :search, '%')) " +
           "  OR LOWER(p.notes) LIKE LOWER(CONCAT('%', :search, '%'))) " +
           "ORDER BY p.paymentDate DESC, p.id DESC")
    Page<Payment> search(
            @Param("from") LocalDateTime from,
            @Param("to") LocalDateTime to,
            @Param("clientId") Long clientId,
            @Param("supplierId") Long supplierId,
            @Param("type") Payment.PaymentType type,
            @Param("status") Payment.PaymentStatus status,
            @Param("category") Payment.PaymentCategory category,
            @Param("search") String search,
            Pageable pageable);

    /**
     * Totals for the register search, using the same filters as search so the figures cover all of
     * its pages, not only the current one. Each filter is skipped when its parameter is null; the
     * text filter matches receiptNumber or notes case-insensitively as a substring, and null
     * fields never match. Rows come back as [PaymentType, summed baseAmount], one per type
     * present, so setting the type filter yields at most one row.
     */
    @Query("SELECT p.type, COALESCE(SUM(p.baseAmount), 0) FROM Payment p WHERE " +
           "(:from IS NULL OR p.paymentDate >= :from) AND " +
           "(:to IS NULL OR p.paymentDate < :to) AND " +
           "(:clientId IS NULL OR p.client.id = :clientId) AND " +
           "(:supplierId IS NULL OR p.supplier.id = :supplierId) AND " +
           "(:type IS NULL OR p.type = :type) AND " +
           "(:status IS NULL OR p.status = :status) AND " +
           "(:category IS NULL OR p.paymentCategory = :category) AND " +
           "(:search IS NULL OR LOWER(p.receiptNumber) LIKE LOWER(CONCAT('%', :search, '%')) " +
           "  OR LOWER(p.notes) LIKE LOWER(CONCAT('%', :search, '%'))) " +
           "GROUP BY p.type")
    List<Object[]> searchSummary(
            @Param("from") LocalDateTime from,
            @Param("to") LocalDateTime to,
            @Param("clientId") Long clientId,
            @Param("supplierId") Long supplierId,
            @Param("type") Payment.PaymentType type,
            @Param("status") Payment.PaymentStatus status,
            @Param("category") Payment.PaymentCategory category,
            @Param("search") String search);

    // Native, aggregated breakdown of non-cancelled GENERAL_DEPOSIT IN payments in a
    // date range. `native_match_sum` sums total_amount of deposits in the :display
    // currency (missing currency counts as :baseCurrency); `other_base_sum` sums
    // base_amount of all other deposits. Both are returned as TEXT.
    @Query(value = "SELECT " +
           "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) = :display THEN p.total_amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
           "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) <> :display THEN p.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
           "FROM payments p " +
           "WHERE p.payment_date >= :start AND p.payment_date < :end " +
           "  AND p.type = 'IN' AND p.payment_category = 'GENERAL_DEPOSIT' " +
           "  AND p.status <> 'CANCELLED'",
           nativeQuery = true)
    List<Object[]> findGeneralDepositBreakdown(@Param("start") String start,
                                               @Param("end") String end,
                                               @Param("display") String display,
                                               @Param("baseCurrency") String baseCurrency);

    /* Statement scope for a client: non-cancelled IN payments written directly to
     * the client OR to one of their sales. */
    @Query("SELECT p FROM Payment p " +
           "WHERE (p.client.id = :clientId OR p.sale.id IN " +
           "       (SELECT cs.id FROM Sale cs WHERE cs.client.id = :clientId)) " +
           "  AND p.type = com.landabex.backend.entity.Payment.PaymentType.IN " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "ORDER BY p.id")
    List<Payment> findAllForStatementByClient(@Param("clientId") Long clientId);

    /* Same, for a supplier (OUT payments written directly to the supplier OR to
     * one of their purchases). */
    @Query("SELECT p FROM Payment p " +
           "WHERE (p.supplier.id = :supplierId OR p.purchase.id IN " +
           "       (SELECT sp.id FROM Purchase sp WHERE sp.supplier.id = :supplierId)) " +
           "  AND p.type = com.landabex.backend.entity.Payment.PaymentType.OUT " +
           "  AND p.status <> com.landabex.backend.entity.Payment.PaymentStatus.CANCELLED " +
           "ORDER BY p.id")
    List<Payment> findAllForStatementBySupplier(@Param("supplierId") Long supplierId);

    /* Lightweight identity projection for the given payment ids:
     * id, receiptNumber, paymentGroupId, sale id and purchase id. */
    @Query("SELECT p.id, p.receiptNumber, p.paymentGroupId, s.id, pu.id " +
           "FROM Payment p LEFT JOIN p.sale s LEFT JOIN p.purchase pu " +
           "WHERE p.id IN :ids")
    List<Object[]> findReceiptIdentityByIds(@Param("ids") java.util.Collection<Long> ids);
}
