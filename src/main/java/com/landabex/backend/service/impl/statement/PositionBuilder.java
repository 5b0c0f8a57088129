/*
 * Sorts every movement row into one bucket of a balance breakdown: per-open-document remainders,
 * unlinked payments and adjustments, cancelled pairs, or a closed-document remainder. Documents
 * are matched by the label MovementBuilder.documentLabel gives for the party side. Returns are
 * tied to their original through originalSaleId. The buckets are then recombined and compared with
 * the given balance.
 */
package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregates the period's rows into a position: remaining amounts on the given open
 * invoices, unlinked payments and adjustments, unsettled returns and cancelled pairs.
 * Rows targeting a document outside the open set are netted into the remainder, and the
 * result records whether the parts rebuild the running balance.
 */
public final class PositionBuilder {

    public record Result(
            BigDecimal openInvoicesRemaining,
            BigDecimal unlinkedPayments,
            BigDecimal unlinkedAdjustments,
            BigDecimal unsettledReturns,
            BigDecimal cancelledPairsNet,
            BigDecimal balance,
            boolean identityHolds,
            Map<Long, BigDecimal> remainingByOpenInvoice,
            Map<Long, BigDecimal> paidByOpenInvoice,
            Map<Long, BigDecimal> returnedByOpenInvoice) {
    }

    private PositionBuilder() {
    }

    public static Result build(
            List<MovementRow> allRows,
            List<StatementInputs.SaleInput> documents,
            Set<Long> openIds,
            MovementBuilder.PartySide side,
            BigDecimal balance) {

        // Maps each return document id to the document it reverses; RETURN and REFUND rows use it
        // to find their parent.
        Map<Long, Long> originalByReturn = new HashMap<>();
        for (StatementInputs.SaleInput d : documents) {
            if (d.originalSaleId() != null) originalByReturn.put(d.id(), d.originalSaleId());
        }
        // Collected in a first pass so that a payment or adjustment settling a cancelled document
        // goes to cancelled even when that row comes before the cancelled pair in allRows.
        Set<String> cancelledLabels = new HashSet<>();
        for (MovementRow r : allRows) {
            if (r.kind() == Kind.CANCELLED_PAIR) {
                cancelledLabels.add(MovementBuilder.documentLabel(side, r.documentId()));
            }
        }

        Set<String> openLabels = new HashSet<>();
        Map<Long, BigDecimal> open = new LinkedHashMap<>();
        for (Long id : openIds) {
            openLabels.add(MovementBuilder.documentLabel(side, id));
            open.put(id, BigDecimal.ZERO);
        }
        // Pre-seeded with zero for every open id so the result maps list each open document even
        // when nothing was paid on it or returned against it.
        Map<Long, BigDecimal> paid = new LinkedHashMap<>();
        Map<Long, BigDecimal> returned = new LinkedHashMap<>();
        for (Long id : openIds) {
            paid.put(id, BigDecimal.ZERO);
            returned.put(id, BigDecimal.ZERO);
        }

        BigDecimal unlinkedPayments = BigDecimal.ZERO;
        BigDecimal unlinkedAdj = BigDecimal.ZERO;
        BigDecimal cancelled = BigDecimal.ZERO;
        BigDecimal closed = BigDecimal.ZERO;

        for (MovementRow r : allRows) {
            // Every bucket works on debit minus credit, e.g. a sale row with debit 100 gives +100
            // and a payment row with credit 30 gives -30.
            BigDecimal net = r.debit().subtract(r.credit());
            switch (r.kind()) {
                case CANCELLED_PAIR -> cancelled = cancelled.add(net);
                case SALE, COUNTER_CASH -> {
                    if (openLabels.contains(MovementBuilder.documentLabel(side, r.documentId()))) {
                        addOpen(open, r.documentId(), net);
                        // A counter-cash row's credit counts as paid on its document.
                        if (r.kind() == Kind.COUNTER_CASH) {
                            paid.merge(r.documentId(), r.credit(), BigDecimal::add);
                        }
                    } else {
                        closed = closed.add(net);
                    }
                }
                case RETURN, REFUND -> {
                    Long parent = originalByReturn.get(r.documentId());
                    // Unlike the sale branch, this tests the parent's id against the open map
                    // rather than a label; a return whose original is open reduces that remainder,
                    // and its negated net is recorded as returned, e.g. credit 20 records 20.
                    if (parent != null && open.containsKey(parent)) {
                        addOpen(open, parent, net);
                        returned.merge(parent, net.negate(), BigDecimal::add);
                    } else {
                        closed = closed.add(net);
                    }
                }
                case PAYMENT, ADJUSTMENT -> {
                    String settled = r.settledDocumentLabel();
                    if (settled == null) {
                        if (r.kind() == Kind.PAYMENT) unlinkedPayments = unlinkedPayments.add(r.credit());
                        else unlinkedAdj = unlinkedAdj.add(net);
                    } else if (cancelledLabels.contains(settled)) {
                        cancelled = cancelled.add(net);
                    } else if (openLabels.contains(settled)) {
                        // Recovers the document id from the text after the first '#' of the
                        // settled label.
                        Long docId = Long.parseLong(settled.substring(settled.indexOf('#') + 1));
                        addOpen(open, docId, net);
                        if (r.kind() == Kind.PAYMENT) paid.merge(docId, r.credit(), BigDecimal::add);
                    } else {
                        closed = closed.add(net);
                    }
                }
                default -> throw new IllegalStateException("unhandled kind " + r.kind());
            }
        }

        BigDecimal openTotal = open.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Everything routed to closed, of any kind, is negated here and reported as
        // unsettledReturns.
        BigDecimal unsettledReturns = closed.negate();
        // Worked check: open invoice 7 with a sale of 100, a linked payment of 30 and a return of
        // 20 gives openTotal 50; an unlinked payment with credit 10 makes rebuilt 50 - 10 = 40,
        // which holds if balance is 40.
        BigDecimal rebuilt = openTotal.subtract(unlinkedPayments).add(unlinkedAdj)
                .subtract(unsettledReturns).add(cancelled);
        // compareTo ignores scale, so 40.0 and 40.00 match.
        boolean holds = rebuilt.compareTo(balance) == 0;

        return new Result(openTotal, unlinkedPayments, unlinkedAdj, unsettledReturns,
                cancelled, balance, holds, open, paid, returned);
    }

    private static void addOpen(Map<Long, BigDecimal> open, Long id, BigDecimal net) {
        open.merge(id, net, BigDecimal::add);
    }
}
