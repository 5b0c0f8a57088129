/*
 * Declares the shareholder operations: reading and replacing the roster, recording contributions,
 * withdrawals and retained-earnings allocations, cancelling or editing recorded transactions, and
 * querying withdrawal availability, ownership history and cash-moving transactions.
 */
package com.landabex.accounting.service;

import com.landabex.accounting.dto.AvailableToWithdrawBreakdown;
import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.dto.ShareholderOwnershipPeriodDto;
import com.landabex.accounting.dto.ShareholderRosterItemDto;
import com.landabex.accounting.dto.ShareholderTransactionDto;
import com.landabex.accounting.dto.ShareholderTransactionRequest;
import com.landabex.accounting.dto.UpdateShareholderTransactionRequest;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface ShareholderService {
    List<ShareholderDto> getAll();

    List<ShareholderDto> updateRoster(List<ShareholderRosterItemDto> roster);

    ShareholderDto getOrCreateDefaultOwner();
    BigDecimal getAvailableToWithdraw();

    AvailableToWithdrawBreakdown getAvailableToWithdrawBreakdown();

    /**
     * Each recording method takes the shareholder id, the request and the creating user, and
     * returns the single resulting transaction.
     */
    ShareholderTransactionDto recordContribution(Long shareholderId, ShareholderTransactionRequest request, String createdBy);

    ShareholderTransactionDto recordWithdrawal(Long shareholderId, ShareholderTransactionRequest request, String createdBy);

    /**
     * Unlike the single-shareholder variants, this takes no shareholder id and returns a list of
     * transactions rather than one.
     */
    List<ShareholderTransactionDto> recordSplitWithdrawal(ShareholderTransactionRequest request, String createdBy);

    ShareholderTransactionDto recordRetainedEarningsAllocation(Long shareholderId, ShareholderTransactionRequest request, String createdBy);

    ShareholderTransactionDto cancelTransaction(Long shareholderId, Long transactionId, String reason);

    /**
     * Editing needs both the shareholder id and the transaction id, plus its own update request
     * type.
     */
    ShareholderTransactionDto editTransaction(Long shareholderId, Long transactionId, UpdateShareholderTransactionRequest request, String createdBy);

    List<ShareholderOwnershipPeriodDto> getOwnershipHistory(Long shareholderId);

    /**
     * The includeCancelled flag lets callers decide whether cancelled transactions appear in the
     * result for the given date range.
     */
    List<ShareholderTransactionDto> findCashMovingTransactionsInRange(LocalDate from, LocalDate to, boolean includeCancelled);
}
