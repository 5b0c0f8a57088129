package com.landabex.accounting.repository;

import com.landabex.accounting.dto.AccountBalanceSummary;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.enums.ReferenceType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JournalEntryLineRepository extends JpaRepository<JournalEntryLine, Long> {

    @Query("SELECT a.code as code, a.nameEn as nameEn, a.nameAr as nameAr, a.type as type, " +
           "SUM(l.debitAmount) as totalDebit, SUM(l.creditAmount) as totalCredit " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE e.entryDate >= :from AND e.entryDate <= :to " +
           "GROUP BY a.id, a.code, a.nameEn, a.nameAr, a.type ORDER BY a.code")
    List<AccountBalanceSummary> getBalancesBetween(@Param("from") LocalDate from,
                                                   @Param("to") LocalDate to);

    @Query("SELECT a.code as code, a.nameEn as nameEn, a.nameAr as nameAr, a.type as type, " +
           "SUM(l.debitAmount) as totalDebit, SUM(l.creditAmount) as totalCredit " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE e.entryDate >= :from AND e.entryDate <= :to " +
           "  AND e.referenceType <> com.landabex.accounting.enums.ReferenceType.PERIOD_CLOSE " +
           "GROUP BY a.id, a.code, a.nameEn, a.nameAr, a.type ORDER BY a.code")
    List<AccountBalanceSummary> getBalancesBetweenExcludingClose(@Param("from") LocalDate from,
                                                                 @Param("to") LocalDate to);

    /**
     * Reference IDs on the given type's journal lines where the line's account has the given code.
     */
    @Query("SELECT DISTINCT je.referenceId FROM JournalEntryLine l " +
           "JOIN l.entry je JOIN l.account a " +
           "WHERE je.referenceType = :type AND a.code = :accountCode")
    Set<Long> findReferenceIdsWithAccount(@Param("type") ReferenceType type,
                                          @Param("accountCode") String accountCode);

    /**
     * Net foreign-currency position for a P&L / BS account + a given foreign currency code.
     * Sums (debit − credit) in FCY — result is positive for a debit balance, negative for a
     * credit balance. Only lines with a foreignAmount set are included.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN l.debitAmount IS NOT NULL " +
           "                         THEN l.foreignAmount " +
           "                         ELSE -l.foreignAmount END), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry je " +
           "WHERE a.code = :accountCode AND je.foreignCurrency = :currency " +
           "  AND l.foreignAmount IS NOT NULL")
    BigDecimal findNetForeignBalance(@Param("accountCode") String accountCode,
                                     @Param("currency") String currency);

    /**
     * Net base-currency balance for a P&L / BS account + a given foreign currency code.
     * Sums (debit − credit) in base currency — positive for a net debit, negative for a net credit.
     * Includes all lines posted in that foreign currency (regardless of whether foreignAmount was set).
     */
    @Query("SELECT COALESCE(SUM(COALESCE(l.debitAmount, 0) - COALESCE(l.creditAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry je " +
           "WHERE a.code = :accountCode AND je.foreignCurrency = :currency")
    BigDecimal findNetBaseBalance(@Param("accountCode") String accountCode,
                                  @Param("currency") String currency);

    /** Distinct foreign currencies found on JEs that use the given P&L / BS account. */
    @Query("SELECT DISTINCT je.foreignCurrency FROM JournalEntryLine l " +
           "JOIN l.entry je JOIN l.account a " +
           "WHERE a.code = :accountCode AND je.foreignCurrency IS NOT NULL")
    List<String> findForeignCurrenciesOnAccount(@Param("accountCode") String accountCode);

    // ── Client sub-ledger ──────────────────────────────────────────────────

    @Query("SELECT l FROM JournalEntryLine l " +
           "JOIN FETCH l.entry e " +
           "LEFT JOIN FETCH e.reversalOf " +
           "JOIN l.account a " +
           "WHERE l.clientId = :clientId AND a.code = '1200' " +
           "  AND e.entryDate >= :from AND e.entryDate <= :to " +
           "ORDER BY e.entryDate, e.id")
    List<JournalEntryLine> findLinesForClient(@Param("clientId") Long clientId,
                                              @Param("from") LocalDate from,
                                              @Param("to") LocalDate to);

    @Query("SELECT COALESCE(SUM(COALESCE(l.debitAmount, 0) - COALESCE(l.creditAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE l.clientId = :clientId AND a.code = '1200' AND e.entryDate < :before")
    BigDecimal sumClientNetBefore(@Param("clientId") Long clientId,
                                  @Param("before") LocalDate before);

    // ── Supplier sub-ledger ────────────────────────────────────────────────

    @Query("SELECT l FROM JournalEntryLine l " +
           "JOIN FETCH l.entry e " +
           "LEFT JOIN FETCH e.reversalOf " +
           "JOIN l.account a " +
           "WHERE l.supplierId = :supplierId AND a.code = '2100' " +
           "  AND e.entryDate >= :from AND e.entryDate <= :to " +
           "ORDER BY e.entryDate, e.id")
    List<JournalEntryLine> findLinesForSupplier(@Param("supplierId") Long supplierId,
                                                @Param("from") LocalDate from,
                                                @Param("to") LocalDate to);

    @Query("SELECT COALESCE(SUM(COALESCE(l.creditAmount, 0) - COALESCE(l.debitAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE l.supplierId = :supplierId AND a.code = '2100' AND e.entryDate < :before")
    BigDecimal sumSupplierNetBefore(@Param("supplierId") Long supplierId,
                                    @Param("before") LocalDate before);

    // ── Shareholder sub-ledger ─────────────────────────────────────────────

    @Query("SELECT l FROM JournalEntryLine l " +
           "JOIN FETCH l.entry e " +
           "LEFT JOIN FETCH e.reversalOf " +
           "JOIN l.account a " +
           "WHERE l.shareholderId = :shareholderId AND a.code IN ('3150','3200') " +
           "  AND e.entryDate >= :from AND e.entryDate <= :to " +
           "ORDER BY e.entryDate, e.id")
    List<JournalEntryLine> findLinesForShareholder(@Param("shareholderId") Long shareholderId,
                                                   @Param("from") LocalDate from,
                                                   @Param("to") LocalDate to);

    @Query("SELECT COALESCE(SUM(COALESCE(l.creditAmount, 0) - COALESCE(l.debitAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE l.shareholderId = :shareholderId AND a.code IN ('3150','3200') " +
           "  AND e.entryDate < :before")
    BigDecimal sumShareholderNetBefore(@Param("shareholderId") Long shareholderId,
                                       @Param("before") LocalDate before);

    // ── Accumulated depreciation / disposal ───────────────────────────────

    /** Sum of all depreciation credits for a single asset via its journal entry linkage. */
    @Query("SELECT COALESCE(SUM(l.creditAmount),0) FROM JournalEntryLine l " +
           "JOIN l.account a JOIN l.entry e " +
           "WHERE a.code = '1550' AND e.referenceType = com.landabex.accounting.enums.ReferenceType.DEPRECIATION " +
           "  AND e.referenceId = :assetId")
    BigDecimal sumAccumulatedDepreciationForAsset(@Param("assetId") Long assetId);

    /** Sum of depreciation credits for all currently active assets. */
    @Query("SELECT COALESCE(SUM(l.creditAmount),0) FROM JournalEntryLine l " +
           "JOIN l.account a JOIN l.entry e " +
           "WHERE a.code = '1550' AND e.referenceType = com.landabex.accounting.enums.ReferenceType.DEPRECIATION " +
           "  AND e.referenceId IN (SELECT fa.id FROM FixedAsset fa WHERE fa.status = com.landabex.accounting.entity.FixedAsset.Status.ACTIVE)")
    BigDecimal sumAccumulatedDepreciationForActiveAssets();

    // ── Shareholder equity voucher ────────────────────────────────────────────

    /**
     * Per-shareholder sums of credits and debits on lines where the line's account has the given code.
     * Returns [shareholderId, totalCredit, totalDebit]. Only rows with a non-null shareholderId are included.
     */
    @Query("SELECT l.shareholderId, COALESCE(SUM(l.creditAmount),0), COALESCE(SUM(l.debitAmount),0) " +
           "FROM JournalEntryLine l JOIN l.account a " +
           "WHERE a.code = :code AND l.shareholderId IS NOT NULL " +
           "GROUP BY l.shareholderId")
    List<Object[]> sumCreditDebitByShareholderForAccountCode(@Param("code") String code);

    /**
     * Per-shareholder net (debit − credit) on lines where the line's account has the given code
     * AND the entry's reference type matches.
     */
    @Query("SELECT l.shareholderId, " +
           "COALESCE(SUM(l.debitAmount),0) - COALESCE(SUM(l.creditAmount),0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE a.code = :code AND l.shareholderId IS NOT NULL " +
           "  AND e.referenceType = :referenceType " +
           "GROUP BY l.shareholderId")
    List<Object[]> sumNetByShareholderForAccountCodeAndReferenceType(
            @Param("code") String code,
            @Param("referenceType") ReferenceType referenceType);

    /** Net balance (debit − credit) for a single account code, including closing entries. */
    @Query("SELECT COALESCE(SUM(COALESCE(l.debitAmount, 0) - COALESCE(l.creditAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a " +
           "WHERE a.code = :accountCode")
    BigDecimal getNetBalance(@Param("accountCode") String accountCode);

    @Query("SELECT COALESCE(SUM(COALESCE(l.debitAmount, 0) - COALESCE(l.creditAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE a.code = :accountCode " +
           "  AND e.referenceType <> com.landabex.accounting.enums.ReferenceType.PERIOD_CLOSE")
    BigDecimal getNetBalanceExcludingClose(@Param("accountCode") String accountCode);

    /** Net balance (debit − credit) for a single account code filtered by a journal entry reference type. */
    @Query("SELECT COALESCE(SUM(COALESCE(l.debitAmount, 0) - COALESCE(l.creditAmount, 0)), 0) " +
           "FROM JournalEntryLine l JOIN l.account a JOIN l.entry e " +
           "WHERE a.code = :accountCode " +
           "  AND e.referenceType = :refType")
    BigDecimal getNetBalanceByReferenceType(
        @Param("accountCode") String accountCode,
        @Param("refType") ReferenceType refType);

    /**
     * Expense journal entries (ReferenceType.EXPENSE) grouped by category.
     * Returns [category, totalDebit, totalCredit]; filtered to account 5200 only.
     */
    @Query(value = "SELECT COALESCE(e.category, 'Other') AS category, " +
                   "       CAST(COALESCE(SUM(jel.debit_amount),  0) AS TEXT) AS totalDebit, " +
                   "       CAST(COALESCE(SUM(jel.credit_amount), 0) AS TEXT) AS totalCredit " +
                   "FROM acc_journal_entry_lines jel " +
                   "JOIN acc_journal_entries je ON jel.entry_id = je.id " +
                   "JOIN acc_accounts a         ON jel.account_id = a.id " +
                   "LEFT JOIN expenses e         ON je.reference_id = e.id " +
                   "WHERE a.code = '5200' " +
                   "  AND je.reference_type = 'EXPENSE' " +
                   "  AND je.entry_date >= :from " +
                   "  AND je.entry_date <= :to " +
                   "GROUP BY COALESCE(e.category, 'Other') " +
                   "ORDER BY COALESCE(SUM(jel.debit_amount), 0) DESC",
           nativeQuery = true)
    List<Object[]> getExpenseCategoryBreakdown(@Param("from") String from, @Param("to") String to);
}
