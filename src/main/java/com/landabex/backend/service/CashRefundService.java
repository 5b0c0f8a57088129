/*
 * Collects cash refunds recorded as client and supplier balance adjustments into one list of rows
 * sorted by date. findInRange turns the inclusive end date into an exclusive bound and queries
 * both repositories with it. It then maps each adjustment to a row tagged CLIENT or SUPPLIER and
 * sorts the combined list by effective date.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CashRefundRowDto;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CashRefundService {

    private final ClientBalanceAdjustmentRepository clientAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierAdjustmentRepository;

    /** Cash refunds across both clients and suppliers in an inclusive [from, to] date range. */
    @Transactional(readOnly = true)
    public List<CashRefundRowDto> findInRange(LocalDate from, LocalDate to) {
        // Adding one day makes the whole last day count. With to set to the 31st, the bound
        // becomes the 1st of the next month, so refunds dated the 31st are included.
        LocalDate endExclusive = to.plusDays(1);
        List<CashRefundRowDto> rows = new ArrayList<>();

        // An adjustment with no client gets a null id and a null name rather than throwing.
        clientAdjustmentRepository.findCashRefundsInRange(from, endExclusive).forEach(a -> rows.add(new CashRefundRowDto(
                a.getEffectiveDate(),
                CashRefundRowDto.Party.CLIENT,
                a.getClient() != null ? a.getClient().getId() : null,
                a.getClient() != null ? a.getClient().getName() : null,
                a.getDisplayAmount(),
                a.getCurrencyMode(),
                a.getNote()
        )));

        supplierAdjustmentRepository.findCashRefundsInRange(from, endExclusive).forEach(a -> rows.add(new CashRefundRowDto(
                a.getEffectiveDate(),
                CashRefundRowDto.Party.SUPPLIER,
                a.getSupplier() != null ? a.getSupplier().getId() : null,
                a.getSupplier() != null ? a.getSupplier().getName() : null,
                a.getDisplayAmount(),
                a.getCurrencyMode(),
                a.getNote()
        )));

        // List.sort is stable, so rows on the same date keep their order of insertion: clients
        // before suppliers, each in repository order. Rows with a null date go last.
        rows.sort(Comparator.comparing(CashRefundRowDto::getEffectiveDate,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return rows;
    }
}
