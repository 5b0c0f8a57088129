/*
 * Builds client, supplier and shareholder statements, all in one shape. Each public method looks
 * up the account, and a missing account throws ResourceNotFoundException; clients and suppliers
 * marked deleted count as missing. It then takes the opening sum before startDate, loads the lines
 * in the range and turns each into a row through toRow, with a type from that account kind's
 * mapper. The rows are sorted, and one pass over them fills in each running balance and adds up
 * the debit and credit totals. Every amount goes through scale, so all figures come out with four
 * decimals.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.backend.dto.AccountStatementDto;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.AccountStatementService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Client, supplier and shareholder account statements built from journal entry lines.
 *
 * <p>The opening balance is the net of everything posted before startDate; the running
 * and closing balances add each row's net to it: debits minus credits for a client,
 * credits minus debits for a supplier or shareholder.
 */
@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class AccountStatementServiceImpl implements AccountStatementService {

    private final ClientRepository clientRepository;
    private final SupplierRepository supplierRepository;
    private final ShareholderRepository shareholderRepository;
    private final JournalEntryLineRepository lineRepository;

    /**
     * Every amount passes through scale at this scale with HALF_UP rounding, so 12.5 becomes
     * 12.5000 and 0.00005 becomes 0.0001, and balances and totals always share the same scale.
     */
    private static final int BASE_SCALE = 4;

    @Override
    public AccountStatementDto getClientStatement(Long clientId, LocalDate startDate,
                                                  LocalDate endDate) {
        // Only rows not marked deleted are found, so a soft-deleted client gets the same not-found
        // error as an unknown id.
        Client client = clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));

        // The opening balance is scaled right away, and scale turns a null sum into 0.0000, so an
        // account with no earlier postings opens at zero.
        BigDecimal opening = scale(lineRepository.sumClientNetBefore(clientId, startDate));
        List<JournalEntryLine> lines =
                lineRepository.findLinesForClient(clientId, startDate, endDate);

        List<AccountStatementDto.TransactionRow> rows = new ArrayList<>(lines.size());
        for (JournalEntryLine l : lines) {
            // The row type comes from the entry's reference type; any reference type the client
            // mapper does not list is shown as SALE.
            rows.add(toRow(l, clientReferenceType(l.getEntry().getReferenceType())));
        }
        // Sorting must happen before the balance pass, because the running balance follows row
        // order; if the two steps were swapped, the balances would follow the query's order
        // instead.
        rows.sort(rowComparator());

        BigDecimal running = opening;
        BigDecimal totalDebits = BigDecimal.ZERO;
        BigDecimal totalCredits = BigDecimal.ZERO;
        for (AccountStatementDto.TransactionRow row : rows) {
            // Example: with an opening of 100.0000, a debit of 50 gives 150.0000 and a later
            // credit of 30 gives 120.0000.
            running = running.add(row.getDebit()).subtract(row.getCredit());
            row.setRunningBalance(scale(running));
            totalDebits = totalDebits.add(row.getDebit());
            totalCredits = totalCredits.add(row.getCredit());
        }

        // The opening balance is already scaled, while the totals and closing balance are scaled
        // here; with no lines, both totals are zero and the closing balance equals the opening
        // balance.
        return AccountStatementDto.builder()
                .accountType(AccountStatementDto.AccountType.CLIENT)
                .accountId(client.getId())
                .accountName(client.getName())
                .startDate(startDate)
                .endDate(endDate)
                .openingBalance(opening)
                .totalDebits(scale(totalDebits))
                .totalCredits(scale(totalCredits))
                .closingBalance(scale(running))
                .transactions(rows)
                .build();
    }

    @Override
    public AccountStatementDto getSupplierStatement(Long supplierId, LocalDate startDate,
                                                    LocalDate endDate) {
        // Soft-deleted suppliers are treated as not found, just as clients are.
        Supplier supplier = supplierRepository.findByIdAndDeletedFalse(supplierId)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + supplierId));

        BigDecimal opening = scale(lineRepository.sumSupplierNetBefore(supplierId, startDate));
        List<JournalEntryLine> lines =
                lineRepository.findLinesForSupplier(supplierId, startDate, endDate);

        List<AccountStatementDto.TransactionRow> rows = new ArrayList<>(lines.size());
        for (JournalEntryLine l : lines) {
            rows.add(toRow(l, supplierReferenceType(l.getEntry().getReferenceType())));
        }
        rows.sort(rowComparator());

        // A supplier balance is the credit-net of the account (liability): a
        // purchase raises what you owe, a payment lowers it.
        BigDecimal running = opening;
        BigDecimal totalDebits = BigDecimal.ZERO;
        BigDecimal totalCredits = BigDecimal.ZERO;
        for (AccountStatementDto.TransactionRow row : rows) {
            // Example: with an opening of 200.0000 owed, a purchase credit of 80 gives 280.0000
            // and a payment debit of 100 gives 180.0000.
            running = running.add(row.getCredit()).subtract(row.getDebit());
            row.setRunningBalance(scale(running));
            totalDebits = totalDebits.add(row.getDebit());
            totalCredits = totalCredits.add(row.getCredit());
        }

        return AccountStatementDto.builder()
                .accountType(AccountStatementDto.AccountType.SUPPLIER)
                .accountId(supplier.getId())
                .accountName(supplier.getName())
                .startDate(startDate)
                .endDate(endDate)
                .openingBalance(opening)
                .totalDebits(scale(totalDebits))
                .totalCredits(scale(totalCredits))
                .closingBalance(scale(running))
                .transactions(rows)
                .build();
    }

    @Override
    public AccountStatementDto getShareholderStatement(Long shareholderId, LocalDate startDate,
                                                        LocalDate endDate) {
        // Unlike the client and supplier lookups, this one has no deleted filter and matches on
        // the id alone.
        Shareholder shareholder = shareholderRepository.findById(shareholderId)
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder not found: " + shareholderId));

        BigDecimal opening = scale(lineRepository.sumShareholderNetBefore(shareholderId, startDate));
        List<JournalEntryLine> lines = lineRepository.findLinesForShareholder(shareholderId, startDate, endDate);

        List<AccountStatementDto.TransactionRow> rows = new ArrayList<>(lines.size());
        for (JournalEntryLine l : lines) {
            // The shareholder mapper also gets the line's account code and credit amount, because
            // here the row type depends on the line itself and not only on its entry's reference
            // type.
            rows.add(toRow(l, shareholderReferenceType(l.getEntry().getReferenceType(),
                    l.getAccount().getCode(), l.getCreditAmount())));
        }
        rows.sort(rowComparator());

        // A shareholder balance is the credit-net of the equity account: credits
        // raise it, debits lower it.
        BigDecimal running = opening;
        BigDecimal totalDebits = BigDecimal.ZERO;
        BigDecimal totalCredits = BigDecimal.ZERO;
        for (AccountStatementDto.TransactionRow row : rows) {
            // Example: with an opening of 0, a contribution credit of 500 gives 500.0000 and a
            // withdrawal debit of 120 gives 380.0000.
            running = running.add(row.getCredit()).subtract(row.getDebit());
            row.setRunningBalance(scale(running));
            totalDebits = totalDebits.add(row.getDebit());
            totalCredits = totalCredits.add(row.getCredit());
        }

        return AccountStatementDto.builder()
                .accountType(AccountStatementDto.AccountType.SHAREHOLDER)
                .accountId(shareholder.getId())
                .accountName(shareholder.getName())
                .startDate(startDate)
                .endDate(endDate)
                .openingBalance(opening)
                .totalDebits(scale(totalDebits))
                .totalCredits(scale(totalCredits))
                .closingBalance(scale(running))
                .transactions(rows)
                .build();
    }

    /**
     * Shared by all three statements. The entry date becomes midnight of that day, so rows from
     * the same day tie on date and fall back to the reference id when sorted.
     */
    private AccountStatementDto.TransactionRow toRow(JournalEntryLine l,
                                                     AccountStatementDto.TransactionType type) {
        Long refId = l.getEntry().getReferenceId();
        // An entry that reverses another one is labelled "REV #" plus its reference id, and the
        // type-based label is not used; for id 42 the label is "REV #42".
        boolean isRev = l.getEntry().getReversalOf() != null;
        // A missing debit or credit amount becomes 0.0000, so the running-balance arithmetic never
        // sees a null.
        BigDecimal debit = scale(nz(l.getDebitAmount()));
        BigDecimal credit = scale(nz(l.getCreditAmount()));
        // The entry's foreign currency goes into currencyMode and the line's foreign amount into
        // originalAmount; neither one affects the balances.
        String currency = l.getEntry().getForeignCurrency();
        return AccountStatementDto.TransactionRow.builder()
                .date(l.getEntry().getEntryDate().atStartOfDay())
                .type(type)
                .referenceId(refId)
                .referenceLabel(isRev ? "REV #" + refId : label(type, refId))
                .referenceType(l.getEntry().getReferenceType())
                .description(l.getDescription())
                .descriptionKey(l.getDescriptionKey())
                .descriptionParam(l.getDescriptionParam())
                .debit(debit)
                .credit(credit)
                .currencyMode(currency)
                .originalAmount(l.getForeignAmount())
                .build();
    }

    /**
     * Reference types outside the four listed fall back to SALE, so every client line still gets a
     * row type and a label.
     */
    private static AccountStatementDto.TransactionType clientReferenceType(ReferenceType ref) {
        return switch (ref) {
            case SALE -> AccountStatementDto.TransactionType.SALE;
            case RETURN -> AccountStatementDto.TransactionType.RETURN;
            case PAYMENT_IN -> AccountStatementDto.TransactionType.PAYMENT_IN;
            case BALANCE_ADJUSTMENT -> AccountStatementDto.TransactionType.BALANCE_ADJUSTMENT;
            default -> AccountStatementDto.TransactionType.SALE;
        };
    }

    /**
     * Reference types outside the three listed fall back to PURCHASE, so every supplier line still
     * gets a row type.
     */
    private static AccountStatementDto.TransactionType supplierReferenceType(ReferenceType ref) {
        return switch (ref) {
            case PURCHASE -> AccountStatementDto.TransactionType.PURCHASE;
            case PAYMENT_OUT -> AccountStatementDto.TransactionType.PAYMENT_OUT;
            case SUPPLIER_BALANCE_ADJUSTMENT ->
                    AccountStatementDto.TransactionType.SUPPLIER_BALANCE_ADJUSTMENT;
            default -> AccountStatementDto.TransactionType.PURCHASE;
        };
    }

    /**
     * The checks run in order, so the account-code test wins: a retained-earnings allocation
     * posted on 3150 is shown as a contribution, not as an allocation.
     */
    private static AccountStatementDto.TransactionType shareholderReferenceType(
            ReferenceType ref, String accountCode, java.math.BigDecimal creditAmount) {
        // On the 3150 account, withdrawals and stock adjustments are withdrawals;
        // everything else is a contribution.
        if ("3150".equals(accountCode)) {
            // Example: a STOCK_ADJUSTMENT line on 3150 is shown as a withdrawal, and a SALE line
            // on 3150 is shown as a contribution.
            return (ref == ReferenceType.SHAREHOLDER_WITHDRAWAL
                    || ref == ReferenceType.STOCK_ADJUSTMENT)
                    ? AccountStatementDto.TransactionType.SHAREHOLDER_WITHDRAWAL
                    : AccountStatementDto.TransactionType.SHAREHOLDER_CONTRIBUTION;
        }
        // A retained-earnings allocation gets its own row type.
        if (ref == ReferenceType.SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION) {
            return AccountStatementDto.TransactionType.SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION;
        }
        // Otherwise a line with a credit amount is a profit share, else a loss share.
        return creditAmount != null
                ? AccountStatementDto.TransactionType.SHAREHOLDER_PROFIT_SHARE
                : AccountStatementDto.TransactionType.SHAREHOLDER_LOSS_SHARE;
    }

    /**
     * The switch expression has no default, so the compiler requires a case for every
     * TransactionType constant; adding a constant means adding a label here. Profit and loss
     * shares put "FY" before the reference id, as in "PROFIT SHARE FY7".
     */
    private static String label(AccountStatementDto.TransactionType type, Long refId) {
        return switch (type) {
            case SALE -> "SALE #" + refId;
            case RETURN -> "RETURN #" + refId;
            case PAYMENT_IN -> "PAY-IN #" + refId;
            case PURCHASE -> "PO #" + refId;
            case PAYMENT_OUT -> "PAY-OUT #" + refId;
            case BALANCE_ADJUSTMENT -> "ADJ #" + refId;
            case SUPPLIER_BALANCE_ADJUSTMENT -> "ADJ #" + refId;
            case SHAREHOLDER_CONTRIBUTION -> "CONTRIB #" + refId;
            case SHAREHOLDER_WITHDRAWAL -> "WDRAW #" + refId;
            case SHAREHOLDER_PROFIT_SHARE -> "PROFIT SHARE FY" + refId;
            case SHAREHOLDER_LOSS_SHARE -> "LOSS SHARE FY" + refId;
            case SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION -> "RE ALLOC #" + refId;
        };
    }

    /** Orders rows by date, then by reference id, nulls last. */
    private static Comparator<AccountStatementDto.TransactionRow> rowComparator() {
        // List.sort is stable, so rows with the same date and reference id keep the order the
        // query returned; a null date or id sorts after all non-null values.
        return Comparator
                .comparing(AccountStatementDto.TransactionRow::getDate,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(AccountStatementDto.TransactionRow::getReferenceId,
                        Comparator.nullsLast(Comparator.naturalOrder()));
    }

    private static java.math.BigDecimal nz(java.math.BigDecimal v) {
        return v == null ? java.math.BigDecimal.ZERO : v;
    }

    /**
     * A null turns into zero before scaling, so callers may pass repository sums that come back
     * null.
     */
    private static java.math.BigDecimal scale(java.math.BigDecimal v) {
        return (v == null ? java.math.BigDecimal.ZERO : v).setScale(BASE_SCALE, RoundingMode.HALF_UP);
    }
}
