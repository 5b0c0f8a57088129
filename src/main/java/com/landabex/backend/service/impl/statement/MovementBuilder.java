/*
 * Turns already-fetched documents, payments and adjustments of one party into a dated ledger of
 * debit and credit rows with a running balance. build first sorts each input list by id and groups
 * linked payments and adjustments under the document they settle. It then emits rows per document,
 * per active return and for unlinked items, each tagged with a generation sequence number.
 * Optional receipt merging collapses same-group payments, after which rows are sorted by time,
 * tiebreak and sequence and folded into opening, kept and closing balances. NativeDenominator
 * calls linkId, applied, decrease and coalescePaid so its native restatement nets cash the same
 * way.
 */
package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Pure movement assembly from already-fetched inputs: per-party visibility, cancelled-pair
 * netting, return + refund emission, and the opening/closing balance split.
 */
public final class MovementBuilder {

    /**
     * No instances; every member is static.
     */
    private MovementBuilder() {
    }

    /** Stable statement-level document reference. */
    public static String documentLabel(PartySide side, Long id) {
        // CLIENT gives e.g. "SALE #42" and SUPPLIER "PO #42"; the same text becomes the document
        // row's label and the settledDocumentLabel of its linked payments and adjustments.
        return (side == PartySide.CLIENT ? "SALE" : "PO") + " #" + id;
    }

    /** Which obligation party the statement is for — decides pay-in vs pay-out and linked ids. */
    public enum PartySide { CLIENT, SUPPLIER }

    /**
     * openingBalance is the running balance after the last row dated before startDate (zero if
     * there is none or no start date). rows holds only the rows shown in the window.
     * closingBalance is the balance through endDate, hidden cancelled rows included.
     */
    public record MovementResult(BigDecimal openingBalance, List<MovementRow> rows, BigDecimal closingBalance) {
    }

    /** Sort carrier; {@code seq} is the generation-order stable tiebreak. */
    private record Raw(LocalDateTime tieBreak, int seq, MovementRow row) {
    }

    /**
     * Balance convention is debit minus credit, so a positive balance means the party owes. A null
     * start or end date leaves that side of the window open. includeCancelled only decides whether
     * zero-amount cancelled rows are shown; mergeReceipts turns on receipt grouping before the
     * sort.
     */
    public static MovementResult build(StatementInputs inputs, PartySide side, LocalDate startDate, LocalDate endDate,
                                       boolean includeCancelled, boolean mergeReceipts) {
        boolean customer = side == PartySide.CLIENT;
        // Supplier documents count only once RECEIVED and client ones while ACTIVE; other statuses
        // are dropped, except the cancelled case below.
        String activeStatus = customer ? "ACTIVE" : "RECEIVED";

        // Id order fixes the sequence numbers, so rows with equal time and tiebreak always come
        // out in id order.
        List<StatementInputs.SaleInput> sales = byId(inputs.sales(), StatementInputs.SaleInput::id);
        List<StatementInputs.PaymentInput> payments = byId(inputs.payments(), StatementInputs.PaymentInput::id);
        List<StatementInputs.AdjustmentInput> adjustments = byId(inputs.adjustments(), StatementInputs.AdjustmentInput::id);

        // Every non-return document that produces rows: active ones plus cancelled ones that still
        // carry an active return; for clients only type SALE qualifies. The LinkedHashMap keeps id
        // order, and the merge function keeps the first of duplicate ids.
        Map<Long, StatementInputs.SaleInput> cancelledPairs = sales.stream()
                .filter(s -> !isReturn(s))
                .filter(s -> !customer || "SALE".equals(s.type()))
                .filter(s -> activeStatus.equals(s.status())
                        || (isCancelled(s) && s.hasActiveReturn()))
                .collect(Collectors.toMap(StatementInputs.SaleInput::id, s -> s,
                        (a, b) -> a, LinkedHashMap::new));
        // The cancelled subset, emitted below as one netted row instead of a sale plus counter
        // cash.
        Map<Long, StatementInputs.SaleInput> cancelled = cancelledPairs.values().stream()
                .filter(MovementBuilder::isCancelled)
                .collect(Collectors.toMap(StatementInputs.SaleInput::id, s -> s));
        // Active returns are either folded into their cancelled original below or emitted on their
        // own.
        List<StatementInputs.SaleInput> activeReturns = sales.stream()
                .filter(MovementBuilder::isReturn)
                .filter(r -> activeStatus.equals(r.status()))
                .toList();

        // Linked payments and adjustments, grouped by the document they settle.
        Map<Long, List<StatementInputs.PaymentInput>> paymentsByLink = payments.stream()
                .filter(p -> linkId(p, customer) != null)
                .collect(Collectors.groupingBy(p -> linkId(p, customer)));
        // Adjustments group the same way; within each group the id order from byId is kept.
        Map<Long, List<StatementInputs.AdjustmentInput>> adjsByLink = adjustments.stream()
                .filter(a -> linkId(a, customer) != null)
                .collect(Collectors.groupingBy(a -> linkId(a, customer)));

        List<Raw> raws = new ArrayList<>();
        // seq rises by one per emitted row and is the last sort key.
        int seq = 0;

        for (StatementInputs.SaleInput s : cancelledPairs.values()) {
            String childLabel = documentLabel(side, s.id());
            var pays = paymentsByLink.getOrDefault(s.id(), List.of());
            var adjs = adjsByLink.getOrDefault(s.id(), List.of());
            // Cash settled on the document itself beyond what its linked rows account for.
            BigDecimal preCancelSettled = BigDecimal.ZERO;
            for (StatementInputs.PaymentInput p : pays) {
                preCancelSettled = preCancelSettled.add(applied(p));
            }
            for (StatementInputs.AdjustmentInput a : adjs) {
                preCancelSettled = preCancelSettled.add(decrease(a, customer));
            }
            // Worked: a client document with base 100 and paidAmount 100 (or null, which counts as
            // 100), one linked payment applying 60 and a CREDIT adjustment of 10 gives counterCash
            // 100 − 70 = 30, the paid cash that no linked row explains. It is negative when linked
            // rows exceed the paid amount.
            BigDecimal counterCash = coalescePaid(s).subtract(preCancelSettled);

            if (cancelled.containsKey(s.id())) {
                // Debt left after counter cash; continuing the example, base 100 with counterCash
                // 30 gives 70.
                BigDecimal displayAmount = nz(s.baseAmount()).subtract(counterCash);
                // Fold the active returns of this cancelled document into its net movement.
                for (StatementInputs.SaleInput active : activeReturns) {
                    if (!s.id().equals(active.originalSaleId())) continue;
                    // A normal return subtracts its value and adds back its paid amount; a
                    // supplier cash settlement adds its paid cash. Continuing: return base 100
                    // with paid 0 gives 70 − 100 + 0 = −30, shown as credit 30.
                    displayAmount = isCashSettlement(active, customer)
                            ? displayAmount.add(settledCash(active))
                            : displayAmount
                            .subtract(nz(active.baseAmount()))
                            .add(coalescePaid(active));
                }

                // A positive net goes to debit and a negative net to credit, so one side is always
                // zero. A net of exactly zero leaves both zero, and the window loop then hides the
                // row unless includeCancelled is set.
                raws.add(raw(seq++, s.dateTime(), new MovementRow(
                        s.dateTime(), Kind.CANCELLED_PAIR, s.id(), childLabel, null,
                        displayAmount.signum() > 0 ? displayAmount : BigDecimal.ZERO,
                        displayAmount.signum() < 0 ? displayAmount.negate() : BigDecimal.ZERO,
                        null, true, s.itemCount(), s.itemsPreview(), s.status(), null,
                        null, s.currencyMode(), s.originalAmount())));
            } else {
                // An active document debits its full base amount.
                raws.add(raw(seq++, s.dateTime(), new MovementRow(
                        s.dateTime(), Kind.SALE, s.id(), childLabel, null,
                        nz(s.baseAmount()), BigDecimal.ZERO, null, false,
                        s.itemCount(), s.itemsPreview(), s.status(), null,
                        null, s.currencyMode(), s.originalAmount())));
                // counterCash may be negative; it then shows as a negative credit, which raises
                // the balance.
                if (counterCash.signum() != 0) {
                    // Same moment as its sale, so it sorts directly after it.
                    raws.add(raw(seq++, s.dateTime(), new MovementRow(
                            s.dateTime(), Kind.COUNTER_CASH, s.id(), childLabel, null,
                            BigDecimal.ZERO, counterCash, null, false,
                            null, null, s.status(), null, childLabel, s.currencyMode(), null)));
                }
            }
            // Linked payments credit only their applied part and adjustments their signed amount.
            // Both follow the document row in seq but sort by their own dates.
            for (StatementInputs.PaymentInput p : pays) {
                raws.add(raw(seq++, p.dateTime(), paymentRow(p, applied(p), childLabel, customer)));
            }
            for (StatementInputs.AdjustmentInput a : adjs) {
                raws.add(adjustmentRaw(a, seq++, customer, childLabel));
            }
        }

        for (StatementInputs.SaleInput r : activeReturns) {
            // Returns of a cancelled document were already netted into its CANCELLED_PAIR row;
            // emitting them again would count them twice.
            if (r.originalSaleId() != null && cancelled.containsKey(r.originalSaleId())) {
                continue;
            }

            String editLabel = "RETURN #" + r.id();
            // A cash-settlement return (supplier side, no items, linked to an original) has no
            // goods value to credit, only the cash row below.
            if (!isCashSettlement(r, customer)) {
                raws.add(raw(seq++, r.dateTime(), new MovementRow(
                        r.dateTime(), Kind.RETURN, r.id(), editLabel, null,
                        BigDecimal.ZERO, nz(r.baseAmount()), null, false,
                        r.itemCount(), r.itemsPreview(), r.status(), null,
                        null, r.currencyMode(), r.originalAmount())));
            }
            // The refund is a debit, because cash handed back raises the balance. A null paid
            // amount on a normal return counts as fully refunded: return base 40 with paid null
            // gives refund 40, netting the RETURN credit to zero.
            BigDecimal refund = isCashSettlement(r, customer) ? settledCash(r) : coalescePaid(r);
            if (refund.signum() != 0) {
                raws.add(raw(seq++, r.dateTime(), new MovementRow(
                        r.dateTime(), Kind.REFUND, r.id(), editLabel, null,
                        refund, BigDecimal.ZERO, null, false, null,
                        null, r.status(), null, editLabel, r.currencyMode(), null)));
            }
        }

        // Unlinked payments / adjustments render under their own id.
        for (StatementInputs.PaymentInput p : payments) {
            // Unlinked payments credit their whole base amount and ignore appliedAmount.
            if (linkId(p, customer) == null) {
                raws.add(raw(seq++, p.dateTime(), paymentRow(p, nz(p.baseAmount()), null, customer)));
            }
        }
        for (StatementInputs.AdjustmentInput a : adjustments) {
            if (linkId(a, customer) == null) {
                raws.add(adjustmentRaw(a, seq++, customer, null));
            }
        }

        // Collapse receipts that share a payment group id into ONE line carrying the combined
        // credit and the per-document pieces.
        if (mergeReceipts) {
            // Merging runs before the sort; the merged row takes the earliest member time and the
            // smallest seq, so it sorts where its first member would.
            raws = mergeReceiptGroups(raws, payments);
        }

        // Adjustments sort by their row dateTime (effective date) and then by creation time; every
        // other row's tieBreak equals its own time.
        raws.sort(Comparator.<Raw, LocalDateTime>comparing(raw -> raw.row().dateTime())
                .thenComparing(Raw::tieBreak)
                .thenComparingInt(Raw::seq));

        // Rows before midnight of startDate feed the opening balance.
        LocalDateTime fromExcl = startDate == null ? null : startDate.atStartOfDay();
        // endDate is inclusive: anything from midnight of the next day on is dropped and never
        // reaches the balance.
        LocalDateTime toExcl = endDate == null ? null : endDate.plusDays(1).atStartOfDay();

        BigDecimal running = BigDecimal.ZERO;
        BigDecimal opening = BigDecimal.ZERO;
        List<MovementRow> kept = new ArrayList<>();
        for (Raw raw : raws) {
            MovementRow row = raw.row();
            // Because rows are sorted, every later row is also past the window.
            if (toExcl != null && !row.dateTime().isBefore(toExcl)) continue;
            running = running.add(row.debit()).subtract(row.credit());
            // Pre-window rows still update running, so opening ends as the balance after the last
            // of them.
            if (fromExcl != null && row.dateTime().isBefore(fromExcl)) {
                opening = running;
                continue;
            }
            // Hidden rows add nothing to running, since both their sides are zero.
            if (row.cancelled() && !includeCancelled
                    && row.debit().signum() == 0 && row.credit().signum() == 0) {
                continue;
            }
            kept.add(row.withRunningBalance(running));
        }
        // closing is the balance through endDate, whatever startDate is.
        return new MovementResult(opening, kept, running);
    }

    /**
     * Rebuilds the list with each payment group collapsed into one row, placed at the slot of its
     * first member. Rows of other kinds and payments without a group id pass through in order. The
     * input list itself is returned when no payment has a group.
     */
    private static List<Raw> mergeReceiptGroups(
            List<Raw> raws,
            List<StatementInputs.PaymentInput> payments) {
        Map<Long, StatementInputs.PaymentInput> byId = new LinkedHashMap<>();
        for (var payment : payments) {
            byId.put(payment.id(), payment);
        }

        Map<String, List<Raw>> byGroup = new LinkedHashMap<>();
        List<Raw> out = new ArrayList<>(raws.size());
        Map<String, Integer> groupSlot = new LinkedHashMap<>();

        for (Raw raw : raws) {
            // Only PAYMENT rows can be grouped; the group comes from the payment looked up by the
            // row's documentId, which for payment rows is the payment id.
            String groupId = raw.row().kind() == Kind.PAYMENT
                    ? groupIdOf(byId.get(raw.row().documentId()))
                    : null;
            if (groupId == null) {
                out.add(raw);
                continue;
            }
            byGroup.computeIfAbsent(groupId, ignored -> new ArrayList<>()).add(raw);
            // Null placeholders reserve a slot for every member; only the first slot of each group
            // gets filled, and the rest are removed at the end.
            groupSlot.putIfAbsent(groupId, out.size());
            out.add(null);
        }
        if (byGroup.isEmpty()) {
            return raws;
        }

        for (var entry : byGroup.entrySet()) {
            List<Raw> members = entry.getValue();
            // Id order makes the first member deterministic, and with it the merged row's label,
            // receipt number and currency.
            members.sort(Comparator.comparing(member -> member.row().documentId()));
            out.set(groupSlot.get(entry.getKey()),
                    members.size() == 1 ? members.get(0) : merged(members, byId));
        }
        out.removeIf(Objects::isNull);
        return out;
    }

    private static String groupIdOf(StatementInputs.PaymentInput payment) {
        // A blank or missing group id, or a payment id not found, means no grouping.
        return payment == null
                || payment.paymentGroupId() == null
                || payment.paymentGroupId().isBlank()
                ? null
                : payment.paymentGroupId();
    }

    /**
     * Sums member credits into one PAYMENT row whose pieces list each member's settled document,
     * credit, native share and receipt. Label, labelKey, receipt number and currency come from the
     * first member.
     */
    private static Raw merged(
            List<Raw> members,
            Map<Long, StatementInputs.PaymentInput> byId) {
        MovementRow first = members.get(0).row();
        var firstPayment = byId.get(first.documentId());
        String groupCurrency = firstPayment == null
                ? null
                : firstPayment.currencyMode();
        BigDecimal credit = BigDecimal.ZERO;
        BigDecimal groupOriginal = BigDecimal.ZERO;
        LocalDateTime oldest = first.dateTime();
        int minSeq = Integer.MAX_VALUE;
        LocalDateTime tieBreak = members.get(0).tieBreak();
        List<StatementPiece> pieces = new ArrayList<>(members.size());

        for (Raw member : members) {
            MovementRow row = member.row();
            var payment = byId.get(row.documentId());
            // Native share of this member's credit: credit 50 on a payment with base 200 and
            // original 40 gives 10.0000. It is null when the payment has no original amount.
            BigDecimal nativeAmount = NativeDenominator.share(
                    row.credit(),
                    payment == null ? null : payment.baseAmount(),
                    payment == null ? null : payment.originalAmount());
            credit = credit.add(row.credit());
            // The native total stays a sum only while every member has a native share in the first
            // member's currency; one mismatch makes it null for good.
            groupOriginal = groupOriginal != null && nativeAmount != null
                    && sameNativeCurrency(groupCurrency, payment)
                    ? groupOriginal.add(nativeAmount)
                    : null;
            // Only a strictly earlier time replaces it, so on equal times the lower-id member
            // keeps the tiebreak.
            if (row.dateTime().isBefore(oldest)) {
                oldest = row.dateTime();
                tieBreak = member.tieBreak();
            }
            minSeq = Math.min(minSeq, member.seq());
            pieces.add(new StatementPiece(
                    row.settledDocumentLabel(),
                    row.credit(),
                    nativeAmount,
                    row.receiptNumber()));
        }

        // documentStatus and settledDocumentLabel are null because the row may span several
        // documents; the per-document detail lives in pieces.
        return new Raw(tieBreak, minSeq, new MovementRow(
                oldest, Kind.PAYMENT,
                first.documentId(),
                first.label(),
                first.labelKey(),
                null,
                BigDecimal.ZERO,
                credit,
                null, false,
                null, null, null,
                first.receiptNumber(), null, first.currencyMode(), groupOriginal,
                List.copyOf(pieces)));
    }

    private static boolean sameNativeCurrency(
            String groupCurrency,
            StatementInputs.PaymentInput payment) {
        // A null currency on either side counts as different.
        return groupCurrency != null && payment != null && groupCurrency.equals(payment.currencyMode());
    }

    /**
     * A null list becomes empty, and null ids sort last.
     */
    private static <T> List<T> byId(List<T> rows, Function<T, Long> idOf) {
        // Stable generation order: sort by id for deterministic ties (equal-datetime netting pairs).
        if (rows == null) {
            return List.of();
        }
        return rows.stream()
                .sorted(Comparator.comparing(idOf, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    private static Raw raw(int seq, LocalDateTime tieBreak, MovementRow row) {
        return new Raw(tieBreak, seq, row);
    }

    /**
     * credit is passed in (the applied part for linked payments, the base amount for unlinked
     * ones), while originalAmount stays the payment's full native amount.
     */
    private static MovementRow paymentRow(StatementInputs.PaymentInput p, BigDecimal credit,
                                          String settledLabel, boolean customer) {
        String label = customer ? "PAY-IN #" + p.id() : "PAY-OUT #" + p.id();
        return new MovementRow(
                p.dateTime(), Kind.PAYMENT, p.id(), label, null,
                BigDecimal.ZERO, credit, null, false, null,
                null, null, p.receiptNumber(), settledLabel, p.currencyMode(), p.originalAmount());
    }

    private static Raw adjustmentRaw(StatementInputs.AdjustmentInput a, int seq, boolean customer,
                                     String settledLabel) {
        boolean decreases = decreasesBalance(a, customer);
        // Without createdAt, the tiebreak falls back to midnight of the effective date.
        LocalDateTime tie = a.createdAt() != null ? a.createdAt() : a.effectiveDate().atStartOfDay();
        // If the adjustment was created on its effective day, it sorts at its creation time.
        // Otherwise it sorts at midnight of the effective day and the creation time only breaks
        // ties there, so a back-dated adjustment lands ahead of that day's later rows.
        LocalDateTime sortAt = a.effectiveDate().equals(tie.toLocalDate()) ? tie : a.effectiveDate().atStartOfDay();
        BigDecimal amount = nz(a.amount());
        return new Raw(tie, seq, new MovementRow(
                sortAt, Kind.ADJUSTMENT, a.id(), "ADJ #" + a.id(), a.note(),
                decreases ? BigDecimal.ZERO : amount,
                decreases ? amount : BigDecimal.ZERO,
                null, false, null,
                null, null, null, settledLabel, null, null));
    }

    /**
     * True for a client with direction CREDIT and for a supplier with any direction other than
     * CREDIT, including null.
     */
    private static boolean decreasesBalance(StatementInputs.AdjustmentInput a, boolean customer) {
        // Customer: CREDIT lowers the receivable (they owe less). Supplier: DEBIT lowers the payable.
        return customer == "CREDIT".equals(a.direction());
    }

    /**
     * Signed amount by which the adjustment lowers what is owed: a decreasing amount of 25 gives
     * 25, otherwise −25. It is used to total how much of a document its adjustments settle.
     */
    static BigDecimal decrease(StatementInputs.AdjustmentInput a, boolean customer) {
        return decreasesBalance(a, customer) ? nz(a.amount()) : nz(a.amount()).negate();
    }

    static BigDecimal applied(StatementInputs.PaymentInput p) {
        // Per-document cash; without it the payment counts with its whole amount.
        return p.appliedAmount() != null ? p.appliedAmount() : nz(p.baseAmount());
    }

    static BigDecimal coalescePaid(StatementInputs.SaleInput s) {
        // A null paid amount counts as fully paid, not as debt.
        return s.paidAmount() != null ? s.paidAmount() : nz(s.baseAmount());
    }

    static Long linkId(StatementInputs.PaymentInput p, boolean customer) {
        // Null means no document of this party is linked (free-floating).
        return customer ? p.saleId() : p.purchaseId();
    }

    /**
     * Same link rule as for payments.
     */
    static Long linkId(StatementInputs.AdjustmentInput a, boolean customer) {
        return customer ? a.saleId() : a.purchaseId();
    }

    private static boolean isReturn(StatementInputs.SaleInput s) {
        return "RETURN".equals(s.type());
    }

    /**
     * Only supplier returns with zero items that point to an original document count as pure cash
     * settlements.
     */
    private static boolean isCashSettlement(
            StatementInputs.SaleInput sale,
            boolean customer) {
        return !customer
                && sale.itemCount() == 0
                && sale.originalSaleId() != null;
    }

    private static BigDecimal settledCash(
            StatementInputs.SaleInput sale) {
        // Unlike coalescePaid, a null paid amount counts as zero cash here.
        return nz(sale.paidAmount());
    }

    private static boolean isCancelled(StatementInputs.SaleInput s) {
        return "CANCELLED".equals(s.status());
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

}
