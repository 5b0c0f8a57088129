/*
 * Gives Spring Data access to clients: derived lookups and uniqueness checks that skip
 * soft-deleted rows, and native SQL that computes receivables balances. Each balance query builds
 * one figure per client from three subqueries, each grouped by client and left-joined to clients:
 * unpaid sales and returns, incoming payments with no sale, and balance adjustments with no sale.
 * A client with no activity therefore gets 0. The variants then net all balances, keep only
 * positive or only negative ones, list them per client, or pick out deleted clients who still owe.
 * The native-currency breakdown instead unions the same three sources by currency_mode, using
 * total_amount and display_amount and leaving out FX rows. Several queries cast amounts to TEXT,
 * so their Object[] rows hold strings.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Each balance subquery is grouped by client before the join, so payment and adjustment totals are
 * not repeated once per sales row. Worked balance: an active SALE with base 100 and paid 40 gives
 * 60, an active RETURN with base 20 and paid 5 gives -15, an IN payment of 30 with no sale_id
 * gives -30, and a DEBIT adjustment of 10 gives +10, so the balance is 60 - 15 - 30 + 10 = 25. A
 * null paid_amount counts as fully paid, so that sale adds 0. A CANCELLED SALE still counts while
 * an ACTIVE RETURN points at it through original_sale_id.
 */
@Repository
public interface ClientRepository extends JpaRepository<Client, Long> {
    /**
     * Returns an empty Optional both for an unknown id and for a client that exists but has
     * deleted = true, so the result alone cannot tell the two cases apart.
     */
    Optional<Client> findByIdAndDeletedFalse(Long id);
    /**
     * Loads every client whose deleted flag is false, with no paging and no ordering clause, so
     * the row order is whatever the database returns.
     */
    List<Client> findAllByDeletedFalse();
    /**
     * Containing wraps the argument in wildcards on both sides of a LIKE pattern, and IgnoreCase
     * compares upper-cased values, so "ann" matches both "Joanna" and "ANNE"; soft-deleted clients
     * are left out.
     */
    List<Client> findByNameContainingIgnoreCaseAndDeletedFalse(String name);
    /**
     * Uniqueness check for a new client. Only non-deleted rows are compared, so a number held by a
     * soft-deleted client can be reused. The match is exact, so the same number written with
     * different spacing or punctuation counts as a different value.
     */
    boolean existsByPhoneNumberAndDeletedFalse(String phoneNumber);
    /**
     * Uniqueness check for an edit. IdNot skips the client being updated, so saving client 7 with
     * its own unchanged number returns false. If non-deleted client 9 holds the same number, it
     * returns true.
     */
    boolean existsByPhoneNumberAndIdNotAndDeletedFalse(String phoneNumber, Long id);
    
    /**
     * Case-insensitive name check for a new client: with "North Store" already saved, checking
     * "NORTH STORE" returns true. Soft-deleted clients are not compared, so their names can be
     * taken again.
     */
    boolean existsByNameIgnoreCaseAndDeletedFalse(String name);
    /**
     * Edit-time form of the name check. The row with the given id is skipped, so a client can keep
     * its own name or change only its letter case. Any other non-deleted client with the same
     * name, ignoring case, makes it return true.
     */
    boolean existsByNameIgnoreCaseAndIdNotAndDeletedFalse(String name, Long id);

    // --------------------------------------------------------------------------------------- //
    // QUERIES FOR CLIENT TOTAL ACCOUNTS RECEIVABLE
    // Balance = (Sale Amounts - Paid Sale Amounts) - Returns Impact - Non-Sale Payments + Adjustments
    // --------------------------------------------------------------------------------------- //

    // Net sum of all client balances (debts minus credits).
    // Excludes cancelled sales, unless they are sales with an active return.
    // Excludes soft-deleted CLIENTS (c.deleted = false).
    @Query(value = "SELECT COALESCE(SUM(COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0)), 0) " +
                   "FROM clients c " +
                   "LEFT JOIN (" +
                   "  SELECT s.client_id, SUM(CASE " +
                   "    WHEN s.type = 'SALE' THEN " +
                   "      s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
                   "    WHEN s.type = 'RETURN' THEN " +
                   "      -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
                   "    ELSE 0 END) AS impact " +
                   "  FROM sales s " +
                   "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
                   "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
                   "  ))) AND s.client_id IS NOT NULL " +
                   "  GROUP BY s.client_id" +
                   ") sb ON sb.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(base_amount) AS total_pay " +
                   "  FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
                   ") sp ON sp.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
                   "  FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
                   ") adj ON adj.client_id = c.id " +
                   "WHERE c.deleted = false", nativeQuery = true)
    BigDecimal sumNetReceivables();

    /**
     * Displays the sum of all positive receivables items (outstanding debt balances) across the agency.
     */
    @Query(value =
            "SELECT COALESCE(SUM(CASE WHEN live.balance > 0 THEN live.balance ELSE 0 END), 0) FROM (" +
            "  SELECT COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS balance " +
            "  FROM clients c " +
            "  LEFT JOIN (" +
            "    SELECT s.client_id, SUM(CASE " +
            "      WHEN s.type = 'SALE' THEN " +
            "        s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
            "      WHEN s.type = 'RETURN' THEN " +
            "        -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
            "      ELSE 0 END) AS impact " +
            "    FROM sales s " +
            "    WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
            "      SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
            "    ))) AND s.client_id IS NOT NULL " +
            "    GROUP BY s.client_id" +
            "  ) sb ON sb.client_id = c.id " +
            "  LEFT JOIN (" +
            "    SELECT client_id, SUM(base_amount) AS total_pay " +
            "    FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
            "  ) sp ON sp.client_id = c.id " +
            "  LEFT JOIN (" +
            "    SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
            "    FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
            "  ) adj ON adj.client_id = c.id " +
            "  WHERE c.deleted = false) live", nativeQuery = true)
    BigDecimal sumOutstandingReceivables();

    /**
     * Sum of credit balances (negative balances, returned as a positive amount) of clients we owe.
     * Excludes soft-deleted clients (c.deleted = false).
     */
    @Query(value =
            "SELECT COALESCE(SUM(CASE WHEN live.balance < 0 THEN -live.balance ELSE 0 END), 0) FROM (" +
            "  SELECT COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS balance " +
            "  FROM clients c " +
            "  LEFT JOIN (" +
            "    SELECT s.client_id, SUM(CASE " +
            "      WHEN s.type = 'SALE' THEN " +
            "        s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
            "      WHEN s.type = 'RETURN' THEN " +
            "        -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
            "      ELSE 0 END) AS impact " +
            "    FROM sales s " +
            "    WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
            "      SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
            "    ))) AND s.client_id IS NOT NULL " +
            "    GROUP BY s.client_id" +
            "  ) sb ON sb.client_id = c.id " +
            "  LEFT JOIN (" +
            "    SELECT client_id, SUM(base_amount) AS total_pay " +
            "    FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
            "  ) sp ON sp.client_id = c.id " +
            "  LEFT JOIN (" +
            "    SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
            "    FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
            "  ) adj ON adj.client_id = c.id " +
            "  WHERE c.deleted = false) live", nativeQuery = true)
    BigDecimal sumClientCreditBalances();

    // Soft-deleted clients that still have a positive (owed) balance, one row per client:
    // [id, name, balance as text].
    @Query(value =
            "SELECT c.id, c.name, " +
            "  CAST(COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS TEXT) AS balance " +
            "FROM clients c " +
            "LEFT JOIN (" +
            "  SELECT s.client_id, SUM(CASE " +
            "    WHEN s.type = 'SALE' THEN " +
            "      s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
            "    WHEN s.type = 'RETURN' THEN " +
            "      -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
            "    ELSE 0 END) AS impact " +
            "  FROM sales s " +
            "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
            "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
            "  ))) AND s.client_id IS NOT NULL " +
            "  GROUP BY s.client_id" +
            ") sb ON sb.client_id = c.id " +
            "LEFT JOIN (" +
            "  SELECT client_id, SUM(base_amount) AS total_pay " +
            "  FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
            ") sp ON sp.client_id = c.id " +
            "LEFT JOIN (" +
            "  SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
            "  FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
            ") adj ON adj.client_id = c.id " +
            "WHERE c.deleted = true " +
            "  AND (COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0)) > 0",
            nativeQuery = true)
    List<Object[]> findDeletedClientsWithOutstandingAr();

    /**
     * Live balance of every non-deleted client in a single query: rows of [id, balance as text].
     */
    @Query(value = "SELECT c.id, " +
                   "  CAST(COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS TEXT) AS balance " +
                   "FROM clients c " +
                   "LEFT JOIN (" +
                   "  SELECT s.client_id, SUM(CASE " +
                   "    WHEN s.type = 'SALE' THEN " +
                   "      s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
                   "    WHEN s.type = 'RETURN' THEN " +
                   "      -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
                   "    ELSE 0 END) AS impact " +
                   "  FROM sales s " +
                   "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
                   "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
                   "  ))) AND s.client_id IS NOT NULL " +
                   "  GROUP BY s.client_id" +
                   ") sb ON sb.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(base_amount) AS total_pay " +
                   "  FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
                   ") sp ON sp.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
                   "  FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
                   ") adj ON adj.client_id = c.id " +
                   "WHERE c.deleted = false", nativeQuery = true)
    List<Object[]> computeLiveBalancesForAllClients();

    /**
     * Per-client, per-currency native balance: sales contribute the unpaid share of their total_amount,
     * non-sale IN payments (except FX settlements) subtract their total_amount, and adjustments
     * (except FX differences) add their display_amount. Amounts within one cent of zero (scaled by
     * effectiveRate for non-base currencies) are left out.
     */
    @Query(value =
            "SELECT c.id, cur.currency_mode, CAST(SUM(cur.impact) AS TEXT) AS native_amount " +
            "FROM clients c " +
            "JOIN (" +
            "  SELECT s.client_id AS client_id, s.currency_mode AS currency_mode, " +
            "    SUM(CASE " +
            "      WHEN s.type = 'SALE' THEN " +
            "        s.total_amount - s.total_amount * COALESCE(s.paid_amount, s.base_amount) / NULLIF(s.base_amount, 0) " +
            "      WHEN s.type = 'RETURN' THEN " +
            "        -(s.total_amount - s.total_amount * COALESCE(s.paid_amount, s.base_amount) / NULLIF(s.base_amount, 0)) " +
            "      ELSE 0 END) AS impact " +
            "  FROM sales s " +
            "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
            "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
            "  ))) AND s.client_id IS NOT NULL " +
            "  GROUP BY s.client_id, s.currency_mode " +
            "  UNION ALL " +
            "  SELECT client_id, currency_mode, -SUM(total_amount) AS impact " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' " +
            "    AND (payment_category IS NULL OR payment_category <> 'FX_SETTLEMENT') " +
            "  GROUP BY client_id, currency_mode " +
            "  UNION ALL " +
            "  SELECT client_id, COALESCE(currency_mode, :baseCurrency), " +
            "    SUM(CASE WHEN direction = 'DEBIT' THEN display_amount ELSE -display_amount END) AS impact " +
            "  FROM client_balance_adjustments " +
            "  WHERE display_amount IS NOT NULL AND sale_id IS NULL AND type <> 'FX_DIFFERENCE' " +
            "  GROUP BY client_id, COALESCE(currency_mode, :baseCurrency)" +
            ") cur ON cur.client_id = c.id " +
            "WHERE c.deleted = false AND cur.currency_mode IS NOT NULL " +
            "GROUP BY c.id, cur.currency_mode " +
            "HAVING ABS(SUM(cur.impact)) > (CASE WHEN cur.currency_mode = :baseCurrency THEN 0.01 " +
            "  ELSE 0.01 * COALESCE(:effectiveRate, 1) END)", nativeQuery = true)
    List<Object[]> computeNativeBalanceBreakdownForAllClients(@Param("baseCurrency") String baseCurrency,
                                                              @Param("effectiveRate") BigDecimal effectiveRate);

    /** Same as the batch variant above, but for a single client. */
    @Query(value =
            "SELECT cur.currency_mode, CAST(SUM(cur.impact) AS TEXT) AS native_amount " +
            "FROM (" +
            "  SELECT s.currency_mode AS currency_mode, " +
            "    SUM(CASE " +
            "      WHEN s.type = 'SALE' THEN " +
            "        s.total_amount - s.total_amount * COALESCE(s.paid_amount, s.base_amount) / NULLIF(s.base_amount, 0) " +
            "      WHEN s.type = 'RETURN' THEN " +
            "        -(s.total_amount - s.total_amount * COALESCE(s.paid_amount, s.base_amount) / NULLIF(s.base_amount, 0)) " +
            "      ELSE 0 END) AS impact " +
            "  FROM sales s " +
            "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
            "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
            "  ))) AND s.client_id = :clientId " +
            "  GROUP BY s.currency_mode " +
            "  UNION ALL " +
            "  SELECT currency_mode, -SUM(total_amount) AS impact " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND client_id = :clientId AND sale_id IS NULL AND status <> 'CANCELLED' " +
            "    AND (payment_category IS NULL OR payment_category <> 'FX_SETTLEMENT') " +
            "  GROUP BY currency_mode " +
            "  UNION ALL " +
            "  SELECT COALESCE(currency_mode, :baseCurrency), " +
            "    SUM(CASE WHEN direction = 'DEBIT' THEN display_amount ELSE -display_amount END) AS impact " +
            "  FROM client_balance_adjustments " +
            "  WHERE client_id = :clientId AND display_amount IS NOT NULL AND sale_id IS NULL AND type <> 'FX_DIFFERENCE' " +
            "  GROUP BY COALESCE(currency_mode, :baseCurrency)" +
            ") cur WHERE cur.currency_mode IS NOT NULL GROUP BY cur.currency_mode " +
            "HAVING ABS(SUM(cur.impact)) > (CASE WHEN cur.currency_mode = :baseCurrency THEN 0.01 " +
            "  ELSE 0.01 * COALESCE(:effectiveRate, 1) END)", nativeQuery = true)
    List<Object[]> computeNativeBalanceBreakdownForClient(@Param("clientId") Long clientId,
                                                          @Param("baseCurrency") String baseCurrency,
                                                          @Param("effectiveRate") BigDecimal effectiveRate);

    /** Live balance of a single client (deleted or not), cast to text. */
    @Query(value = "SELECT CAST(COALESCE(SUM(COALESCE(sb.impact, 0) - COALESCE(sp.total_pay, 0) + COALESCE(adj.adj_impact, 0)), 0) AS TEXT) " +
                   "FROM clients c " +
                   "LEFT JOIN (" +
                   "  SELECT s.client_id, SUM(CASE " +
                   "    WHEN s.type = 'SALE' THEN " +
                   "      s.base_amount - COALESCE(s.paid_amount, s.base_amount) " +
                   "    WHEN s.type = 'RETURN' THEN " +
                   "      -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
                   "    ELSE 0 END) AS impact " +
                   "  FROM sales s " +
                   "  WHERE (s.status = 'ACTIVE' OR (s.status = 'CANCELLED' AND s.type = 'SALE' AND EXISTS (" +
                   "    SELECT 1 FROM sales r WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
                   "  ))) AND s.client_id IS NOT NULL " +
                   "  GROUP BY s.client_id" +
                   ") sb ON sb.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(base_amount) AS total_pay " +
                   "  FROM payments WHERE type = 'IN' AND client_id IS NOT NULL AND sale_id IS NULL AND status <> 'CANCELLED' GROUP BY client_id" +
                   ") sp ON sp.client_id = c.id " +
                   "LEFT JOIN (" +
                   "  SELECT client_id, SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END) AS adj_impact " +
                   "  FROM client_balance_adjustments WHERE sale_id IS NULL GROUP BY client_id" +
                   ") adj ON adj.client_id = c.id " +
                   "WHERE c.id = :clientId", nativeQuery = true)
    String computeLiveBalanceForClientRaw(@Param("clientId") Long clientId);

    /** Live balance of a single client, parsed and scaled to four decimals; null if the query yields nothing. */
    default BigDecimal computeLiveBalanceForClient(Long clientId) {
        // This query has no deleted filter, so a soft-deleted client's balance is returned too.
        // The outer SUM has no GROUP BY, so the query always yields one row. For an id with no
        // client row, the sum over nothing is NULL, COALESCE turns it into 0, and raw is "0". The
        // LEFT JOINs keep a client that has no sales, payments or adjustments, and that client's
        // balance is also 0.
        String raw = computeLiveBalanceForClientRaw(clientId);
        // new BigDecimal parses the text exactly and throws NumberFormatException on anything that
        // is not a decimal number. setScale(4, HALF_UP) then pads or rounds, so "25" becomes
        // 25.0000 and "12.34565" becomes 12.3457. A null raw comes back as null, not as zero.
        return raw != null ? new BigDecimal(raw).setScale(4, RoundingMode.HALF_UP) : null;
    }

    /**
     * Per client, the number of active UNPAID/PARTIAL sales whose remaining amount, less the unpaid
     * part of their active returns, is still above one cent.
     */
    @Query(value = "SELECT s.client_id, COUNT(*) FROM sales s " +
                   "WHERE s.status = 'ACTIVE' AND s.type = 'SALE' AND s.client_id IS NOT NULL " +
                   "  AND s.payment_status IN ('UNPAID', 'PARTIAL') " +
                   "  AND (s.base_amount - COALESCE(s.paid_amount, 0)) - COALESCE((" +
                   "    SELECT SUM(r.base_amount - COALESCE(r.paid_amount, r.base_amount)) FROM sales r " +
                   "    WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
                   "  ), 0) > 0.01 " +
                   "GROUP BY s.client_id", nativeQuery = true)
    List<Object[]> computeUnpaidSaleCountsForAllClients();

    /**
     * Single-client form of the unpaid count. A sale counts only if it is ACTIVE, of type SALE and
     * marked UNPAID or PARTIAL, and if its remaining amount, less the unpaid part of its active
     * returns, is above 0.01. Here a null paid_amount counts as nothing paid. Example: base 100,
     * paid null and one active return with base 30 and paid 10 leave 100 - 20 = 80, so the sale
     * counts. If the returns leave 99.995 unpaid, only 0.005 remains and the sale does not count.
     * COUNT(*) gives 0 when nothing matches.
     */
    @Query(value = "SELECT COUNT(*) FROM sales s " +
                   "WHERE s.status = 'ACTIVE' AND s.type = 'SALE' AND s.client_id = :clientId " +
                   "  AND s.payment_status IN ('UNPAID', 'PARTIAL') " +
                   "  AND (s.base_amount - COALESCE(s.paid_amount, 0)) - COALESCE((" +
                   "    SELECT SUM(r.base_amount - COALESCE(r.paid_amount, r.base_amount)) FROM sales r " +
                   "    WHERE r.original_sale_id = s.id AND r.type = 'RETURN' AND r.status = 'ACTIVE'" +
                   "  ), 0) > 0.01", nativeQuery = true)
    long computeUnpaidSaleCountForClient(@Param("clientId") Long clientId);
}
