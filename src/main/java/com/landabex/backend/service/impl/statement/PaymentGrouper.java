/*
 * Collapses payment rows into one statement entry per receipt. Rows are sorted by id and bucketed
 * by paymentGroupId, or by their own id when they have none. Each bucket is summed, dated by its
 * earliest member and labelled with the documents its members settle. The party side decides
 * whether saleId or purchaseId is the document pointer, and docsOnBalancePath decides the
 * balance-neutral flag. Period filtering happens after grouping, so a group is kept or dropped
 * whole by its effective date, and the result is ordered by that date.
 */
package com.landabex.backend.service.impl.statement;

import com.landabex.backend.dto.DetailedAccountStatementDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Groups cascade-split payment rows back into the single receipt the accountant entered
 * (by paymentGroupId, or by row alone for ungrouped payments). One logical receipt can be
 * split across several invoices, so it is listed once.
 */
public final class PaymentGrouper {

    private PaymentGrouper() {
    }

    public static List<DetailedAccountStatementDto.PaymentGroup> group(
            List<StatementInputs.PaymentInput> payments,
            Set<Long> docsOnBalancePath,
            MovementBuilder.PartySide side,
            LocalDate startDate,
            LocalDate endDate) {
        // Both bounds are optional; the end date becomes an exclusive start-of-next-day bound, so
        // every time on endDate itself is included.
        LocalDateTime start = (startDate == null) ? null : startDate.atStartOfDay();
        LocalDateTime endExclusive = (endDate == null) ? null : endDate.plusDays(1).atStartOfDay();
        final boolean clientSide = side == MovementBuilder.PartySide.CLIENT;

        Map<String, List<StatementInputs.PaymentInput>> byGroup = new LinkedHashMap<>();
        // Sorting by id first fixes member order inside a group, so the head is the lowest-id row,
        // and it fixes the order in which groups are first seen.
        payments.stream()
                .sorted(Comparator.comparing(StatementInputs.PaymentInput::id, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(p -> {
                    // The prefixes keep an ungrouped row's id apart from a group id with the same
                    // text, e.g. "single-5" and "group-5" never merge.
                    String key = (p.paymentGroupId() == null)
                            ? "single-" + p.id()
                            : "group-" + p.paymentGroupId();
                    byGroup.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
                });

        List<DetailedAccountStatementDto.PaymentGroup> groups = new ArrayList<>();
        for (List<StatementInputs.PaymentInput> members : byGroup.values()) {
            StatementInputs.PaymentInput head = members.get(0);
            BigDecimal baseTotal = BigDecimal.ZERO;
            BigDecimal nativeTotal = BigDecimal.ZERO;
            LocalDateTime effectiveDate = head.dateTime();
            Set<String> labels = new LinkedHashSet<>();
            boolean neutral = true;
            for (StatementInputs.PaymentInput p : members) {
                baseTotal = baseTotal.add(p.baseAmount() == null ? BigDecimal.ZERO : p.baseAmount());
                // The native total stays valid only while every member has an original amount in
                // the head's currency mode; once one fails it becomes null and stays null, e.g. 40
                // USD plus 80 USD gives 120, but a member in another mode drops it.
                if (nativeTotal != null
                        && p.originalAmount() != null
                        && Objects.equals(p.currencyMode(), head.currencyMode())) {
                    nativeTotal = nativeTotal.add(p.originalAmount());
                } else {
                    nativeTotal = null;
                }
                if (p.dateTime().isBefore(effectiveDate)) effectiveDate = p.dateTime();
                // Pick the sale or purchase linkage by the party side, not by sale_id alone.
                Long livePointer = clientSide ? p.saleId() : p.purchaseId();
                if (livePointer != null) {
                    labels.add(MovementBuilder.documentLabel(side, livePointer));
                }
                // Neutral only while every member is linked to a document off the balance path.
                neutral &= livePointer != null && !docsOnBalancePath.contains(livePointer);
            }
            // A group whose earliest member falls before start, or on or after the exclusive end,
            // is skipped entirely, even if later members fall inside the period.
            if (start != null && effectiveDate.isBefore(start)) continue;
            if (endExclusive != null && !effectiveDate.isBefore(endExclusive)) continue;

            groups.add(DetailedAccountStatementDto.PaymentGroup.builder()
                    .paymentGroupId(head.paymentGroupId())
                    .dateTime(effectiveDate)
                    .total(baseTotal)
                    .nativeTotal(head.currencyMode() == null ? null : nativeTotal)
                    .receiptNumber(head.receiptNumber())
                    .currencyMode(head.currencyMode())
                    .settledDocumentLabels(new ArrayList<>(labels))
                    .balanceNeutral(neutral)
                    .build());
        }

        // List.sort is stable, so groups sharing a dateTime keep their id-based order.
        groups.sort(Comparator.comparing(DetailedAccountStatementDto.PaymentGroup::getDateTime));
        return groups;
    }
}
