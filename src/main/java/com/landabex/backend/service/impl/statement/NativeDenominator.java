/*
 * Restates a statement's inputs from base currency into their documents' native foreign amounts,
 * so MovementBuilder can build the same rows in that currency, and splits merged payment credits
 * into native shares. soleCurrency reports whether all sales, payments and adjustments share one
 * foreign currency with the data needed to convert; toNative does no such check itself. toNative
 * converts payments and adjustments first, then totals their linked base and native cash per
 * document. It then rebuilds sales from those totals, so cash that fully explains a document's
 * paid amount converts to exactly matching native figures.
 */
package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Payment amount base → foreign document amount. */
public final class NativeDenominator {
    /**
     * Sixteen significant digits with half-even rounding, used by rescale; share instead fixes
     * four decimal places.
     */
    private static final MathContext RESCALE_PRECISION = MathContext.DECIMAL64;

    private NativeDenominator() {
    }

    /**
     * Converts a base amount into a document's native currency by the document's original-to-base
     * ratio. A null original yields null, and a zero or null base yields zero instead of dividing.
     * Example: amount 50, base 200, original 40 gives 10.0000, rounded half-up.
     */
    public static BigDecimal share(
            BigDecimal amount,
            BigDecimal documentBase,
            BigDecimal documentOriginal) {
        if (documentOriginal == null) {
            return null;
        }
        if (documentBase == null || documentBase.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.multiply(documentOriginal)
                .divide(documentBase, 4, RoundingMode.HALF_UP);
    }

    /**
     * Returns the single foreign currency shared by all inputs, or null when a row lacks a mode
     * or an original amount, modes differ, an FX settlement or FX difference is present, a
     * zero-base row carries paid cash, or the only mode is the base currency.
     */
    public static String soleCurrency(StatementInputs in, String baseCurrency) {
        Set<String> modes = new LinkedHashSet<>();
        for (var sale : nz(in.sales())) {
            // A row without a currency or a native amount cannot be restated.
            if (blank(sale.currencyMode()) || sale.originalAmount() == null) return null;
            // Paid cash on a zero-base sale has no ratio to convert it by.
            if (isZero(sale.baseAmount())
                    && sale.paidAmount() != null
                    && sale.paidAmount().signum() != 0) {
                return null;
            }
            modes.add(sale.currencyMode());
        }
        for (var payment : nz(in.payments())) {
            if ("FX_SETTLEMENT".equals(payment.paymentCategory())) return null;
            if (blank(payment.currencyMode()) || payment.originalAmount() == null) return null;
            if (isZero(payment.baseAmount())
                    && payment.appliedAmount() != null
                    && payment.appliedAmount().signum() != 0) {
                return null;
            }
            modes.add(payment.currencyMode());
        }
        for (var adjustment : nz(in.adjustments())) {
            if ("FX_DIFFERENCE".equals(adjustment.type())) return null;
            if (blank(adjustment.currencyMode())
                    || adjustment.displayAmount() == null) return null;
            modes.add(adjustment.currencyMode());
        }
        // No inputs at all also give null, as do mixed modes.
        if (modes.size() != 1) return null;
        String only = modes.iterator().next();
        return only.equals(baseCurrency) ? null : only;
    }

    /**
     * Restates the inputs in their native (foreign) amounts without changing the movement graph.
     */
    public static StatementInputs toNative(
            StatementInputs in,
            MovementBuilder.PartySide side) {
        boolean customer = side == MovementBuilder.PartySide.CLIENT;
        // Each payment's base amount becomes its original amount, and its applied part is scaled
        // by the same ratio: base 300, original 100, applied 150 gives applied 50. The list keeps
        // input order, which sumLinked relies on to pair rows by index.
        var payments = nz(in.payments()).stream()
                .map(payment -> new StatementInputs.PaymentInput(
                        payment.id(), payment.dateTime(),
                        payment.originalAmount(),
                        rescale(payment.originalAmount(), payment.appliedAmount(),
                                payment.baseAmount()),
                        payment.saleId(), payment.purchaseId(),
                        payment.receiptNumber(), payment.paymentGroupId(),
                        payment.currencyMode(), payment.originalAmount(),
                        payment.paymentCategory()))
                .toList();
        // Adjustment amounts are replaced by their displayAmount; direction and links are kept.
        var adjustments = nz(in.adjustments()).stream()
                .map(adjustment -> new StatementInputs.AdjustmentInput(
                        adjustment.id(), adjustment.effectiveDate(), adjustment.createdAt(),
                        adjustment.displayAmount(), adjustment.direction(),
                        adjustment.saleId(), adjustment.purchaseId(), adjustment.note(),
                        adjustment.currencyMode(), adjustment.displayAmount(),
                        adjustment.type()))
                .toList();

        Map<Long, BigDecimal> baseCash = new HashMap<>();
        Map<Long, BigDecimal> nativeCash = new HashMap<>();
        // Base rows and native rows are paired by index, so both lists must stay in the same
        // order.
        sumLinked(nz(in.payments()), payments, customer, baseCash, nativeCash);
        sumLinkedAdjustments(nz(in.adjustments()), adjustments, customer, baseCash, nativeCash);

        // Sales are rebuilt last because their native paid amount needs the cash totals; base
        // becomes the original amount and items are rescaled.
        var sales = nz(in.sales()).stream()
                .map(sale -> new StatementInputs.SaleInput(
                        sale.id(), sale.dateTime(), sale.originalAmount(),
                        nativePaid(sale, baseCash, nativeCash), sale.type(), sale.status(),
                        sale.hasActiveReturn(), sale.originalSaleId(), sale.currencyMode(),
                        sale.originalAmount(), sale.itemCount(), nativeItems(sale)))
                .toList();
        return new StatementInputs(sales, payments, adjustments);
    }

    /**
     * Rescales each item's unit price and line total by the sale's original-to-base ratio. Items
     * come back unchanged when the list is empty, the base is zero or the original amount is
     * missing.
     */
    private static java.util.List<com.landabex.backend.service.impl.statement.StatementItem> nativeItems(
            StatementInputs.SaleInput sale) {
        var items = nz(sale.itemsPreview());
        if (items.isEmpty()
                || isZero(sale.baseAmount())
                || sale.originalAmount() == null) {
            return items;
        }
        return items.stream()
                .map(item -> new com.landabex.backend.service.impl.statement.StatementItem(
                        item.name(), item.quantity(),
                        rescale(sale.originalAmount(), item.unitPrice(), sale.baseAmount()),
                        rescale(sale.originalAmount(), item.lineTotal(), sale.baseAmount())))
                .toList();
    }

    private static BigDecimal nativePaid(
            StatementInputs.SaleInput sale,
            Map<Long, BigDecimal> baseCash,
            Map<Long, BigDecimal> nativeCash) {
        BigDecimal base = baseCash.get(sale.id());
        // When linked payments and adjustments account for exactly the paid amount, the native
        // paid is their native total. build's counterCash then comes out zero in native as it did
        // in base, rather than depending on a separate rescale of the paid amount.
        if (base != null
                && MovementBuilder.coalescePaid(sale).compareTo(base) == 0) {
            return nativeCash.getOrDefault(sale.id(), BigDecimal.ZERO);
        }
        // Otherwise the paid amount is scaled; a null paid stays null, so build still treats it as
        // fully paid against the native base.
        return rescale(sale.originalAmount(), sale.paidAmount(), sale.baseAmount());
    }

    private static void sumLinked(
            List<StatementInputs.PaymentInput> baseRows,
            List<StatementInputs.PaymentInput> nativeRows,
            boolean customer,
            Map<Long, BigDecimal> baseCash,
            Map<Long, BigDecimal> nativeCash) {
        // Adds up applied cash of linked payments per document, once from the base row and once
        // from the converted row at the same index.
        for (int i = 0; i < baseRows.size(); i++) {
            Long documentId = MovementBuilder.linkId(baseRows.get(i), customer);
            if (documentId == null) continue;
            baseCash.merge(documentId, MovementBuilder.applied(baseRows.get(i)), BigDecimal::add);
            nativeCash.merge(documentId, MovementBuilder.applied(nativeRows.get(i)), BigDecimal::add);
        }
    }

    private static void sumLinkedAdjustments(
            List<StatementInputs.AdjustmentInput> baseRows,
            List<StatementInputs.AdjustmentInput> nativeRows,
            boolean customer,
            Map<Long, BigDecimal> baseCash,
            Map<Long, BigDecimal> nativeCash) {
        // Adjustments add their signed decrease, so a balance-raising adjustment lowers the
        // totals.
        for (int i = 0; i < baseRows.size(); i++) {
            Long documentId = MovementBuilder.linkId(baseRows.get(i), customer);
            if (documentId == null) continue;
            baseCash.merge(documentId,
                    MovementBuilder.decrease(baseRows.get(i), customer), BigDecimal::add);
            nativeCash.merge(documentId,
                    MovementBuilder.decrease(nativeRows.get(i), customer), BigDecimal::add);
        }
    }

    private static BigDecimal rescale(
            BigDecimal nativeTotal,
            BigDecimal baseAmount,
            BigDecimal baseTotal) {
        // An absent amount stays absent, so callers' null handling, such as coalescePaid, still
        // applies.
        if (baseAmount == null) return null;
        if (nativeTotal == null) return BigDecimal.ZERO;
        // With no base to divide by, the whole native total is returned.
        if (isZero(baseTotal)) return nativeTotal;
        // An amount equal to the total maps to the native total exactly, with no division
        // rounding.
        if (baseAmount.compareTo(baseTotal) == 0) return nativeTotal;
        // Example: native total 100, base amount 75, base total 300 gives 25.
        return nativeTotal.multiply(baseAmount, RESCALE_PRECISION)
                .divide(baseTotal, RESCALE_PRECISION);
    }

    private static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static <T> List<T> nz(List<T> list) {
        return list == null ? List.of() : list;
    }
}
