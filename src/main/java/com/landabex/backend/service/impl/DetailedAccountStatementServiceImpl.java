/*
 * Builds a detailed account statement for one client or one supplier: movements, a period summary,
 * open invoices, grouped payments and a position check against the ledger. Each public entry point
 * loads the party's documents, payments, adjustments and item lines through repositories. It maps
 * them into the shared StatementInputs records and hands them to assemble, so purchases travel the
 * same path as sales with only the party side changed. assemble may convert the inputs into a
 * single native currency, then runs MovementBuilder once for the requested period and once over
 * all time. It derives open invoices, position, payment groups and summary from those two runs,
 * then compares the ledger balance with a base-currency closing figure.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.DetailedAccountStatementDto;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseItemRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.DetailedAccountStatementService;
import com.landabex.backend.service.impl.statement.Kind;
import com.landabex.backend.service.impl.statement.MovementBuilder;
import com.landabex.backend.service.impl.statement.MovementRow;
import com.landabex.backend.service.impl.statement.NativeDenominator;
import com.landabex.backend.service.impl.statement.PaymentGrouper;
import com.landabex.backend.service.impl.statement.PositionBuilder;
import com.landabex.backend.service.impl.statement.StatementInputs;
import com.landabex.backend.service.impl.statement.StatementItem;
import com.landabex.backend.util.MoneyTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in one read-only transaction, so all the repository reads behind a
 * single statement share that transaction.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DetailedAccountStatementServiceImpl implements DetailedAccountStatementService {

    /**
     * Number of item lines kept per document when the caller does not ask for full items; itemsFor
     * applies it.
     */
    private static final int PREVIEW_ITEMS = 3;

    /**
     * Ledger cut-off used when no end date is given, far enough ahead that the ledger sum covers
     * every journal line.
     */
    private static final LocalDate END_OF_TIME = LocalDate.of(9999, 12, 31);

    /**
     * Client-side sources; the supplier-side repositories below mirror them one for one.
     */
    private final ClientRepository clientRepository;
    private final SaleRepository saleRepository;
    private final SaleItemRepository saleItemRepository;
    private final PaymentRepository paymentRepository;
    private final ClientBalanceAdjustmentRepository adjustmentRepository;

    private final SupplierRepository supplierRepository;
    private final PurchaseRepository purchaseRepository;
    private final PurchaseItemRepository purchaseItemRepository;
    private final SupplierBalanceAdjustmentRepository supplierAdjustmentRepository;

    /**
     * Supplies the base currency that a statement falls back to when the party is not dealt in a
     * single other currency.
     */
    private final PackagedClientFeatures clientFeatures;

    /**
     * Source of the ledger balance that the statement's base-currency closing is checked against.
     */
    private final JournalEntryLineRepository journalLineRepository;

    /**
     * includeCancelled is passed only to the period movement run, and fullItems only decides
     * whether each document keeps all its item lines or just the preview.
     */
    @Override
    public DetailedAccountStatementDto getClientStatement(Long clientId, LocalDate startDate, LocalDate endDate,
                                                          boolean includeCancelled, boolean fullItems) {
        // Throws ResourceNotFoundException when the id is unknown or the client is flagged
        // deleted, before any other query runs.
        Client client = clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));

        List<Sale> sales = saleRepository.findAllForStatementByClient(clientId);
        // Copied into a HashSet because toInput checks membership once per sale.
        Set<Long> withActiveReturn = new HashSet<>(saleRepository.findIdsWithActiveReturnForClient(clientId));
        List<Payment> payments = paymentRepository.findAllForStatementByClient(clientId);
        List<ClientBalanceAdjustment> adjustments =
                adjustmentRepository.findByClientIdOrderByEffectiveDateDescCreatedAtDesc(clientId);

        // All item lines of the client's documents come from one query and are grouped by document
        // id, rather than being fetched once per sale.
        Map<Long, List<StatementItem>> lines = loadLines(clientId);

        List<StatementInputs.SaleInput> saleInputs = sales.stream()
                .map(s -> toInput(s, withActiveReturn, lines, fullItems))
                .toList();
        // Cancelled payments are dropped here and never reach the engine, whereas cancelled sales
        // are kept and left to the includeCancelled handling.
        List<StatementInputs.PaymentInput> paymentInputs = payments.stream()
                .filter(p -> p.getStatus() != Payment.PaymentStatus.CANCELLED)
                .map(DetailedAccountStatementServiceImpl::toInput)
                .toList();
        // Adjustments are passed on as stored, with no status filter, in the repository's
        // newest-first order.
        List<StatementInputs.AdjustmentInput> adjustmentInputs = adjustments.stream()
                .map(DetailedAccountStatementServiceImpl::toInput)
                .toList();

        // The canonical open set carries each open debt's payment status so the
        // open-invoice list can show it.
        Map<Long, String> openIds = new LinkedHashMap<>();
        // Only UNPAID and PARTIAL sales count as open; the LinkedHashMap keeps the repository's
        // order, which becomes the order of the open-invoice list.
        saleRepository.findOpenSalesForClient(clientId,
                        List.of(Sale.PaymentStatus.UNPAID, Sale.PaymentStatus.PARTIAL))
                .forEach(o -> openIds.put(o.getId(), o.getPaymentStatus().name()));

        // The account type string ends up in the statement header.
        return assemble(MovementBuilder.PartySide.CLIENT, "CLIENT", client.getId(), client.getName(),
                saleInputs, paymentInputs, adjustmentInputs, openIds,
                startDate, endDate, includeCancelled);
    }

    /**
     * Supplier counterpart of getClientStatement, with purchases in place of sales and supplier
     * adjustments in place of client ones.
     */
    @Override
    public DetailedAccountStatementDto getSupplierStatement(Long supplierId, LocalDate startDate, LocalDate endDate,
                                                            boolean includeCancelled, boolean fullItems) {
        // A supplier flagged deleted is reported as not found, just like an unknown id.
        Supplier supplier = supplierRepository.findByIdAndDeletedFalse(supplierId)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + supplierId));

        List<Purchase> purchases = purchaseRepository.findAllForStatementBySupplier(supplierId);
        Set<Long> withActiveReturn = new HashSet<>(purchaseRepository.findIdsWithActiveReturnForSupplier(supplierId));
        List<Payment> payments = paymentRepository.findAllForStatementBySupplier(supplierId);
        List<SupplierBalanceAdjustment> adjustments =
                supplierAdjustmentRepository.findBySupplierIdOrderByEffectiveDateDescCreatedAtDesc(supplierId);

        Map<Long, List<StatementItem>> lines = loadPurchaseLines(supplierId);

        // Purchases are mapped onto SaleInput, so MovementBuilder, PositionBuilder and
        // PaymentGrouper need no supplier-specific input type.
        List<StatementInputs.SaleInput> purchaseInputs = purchases.stream()
                .map(p -> toInput(p, withActiveReturn, lines, fullItems))
                .toList();
        List<StatementInputs.PaymentInput> paymentInputs = payments.stream()
                .filter(p -> p.getStatus() != Payment.PaymentStatus.CANCELLED)
                .map(DetailedAccountStatementServiceImpl::toInput)
                .toList();
        List<StatementInputs.AdjustmentInput> adjustmentInputs = adjustments.stream()
                .map(DetailedAccountStatementServiceImpl::toInput)
                .toList();

        Map<Long, String> openIds = new LinkedHashMap<>();
        // Open purchases follow the same UNPAID and PARTIAL rule and insertion order as open
        // sales.
        purchaseRepository.findOpenPurchasesForSupplier(supplierId,
                        List.of(Purchase.PaymentStatus.UNPAID, Purchase.PaymentStatus.PARTIAL))
                .forEach(o -> openIds.put(o.getId(), o.getPaymentStatus().name()));

        // Purchases feed the same engine as sales, on the supplier side.
        return assemble(MovementBuilder.PartySide.SUPPLIER, "SUPPLIER", supplier.getId(), supplier.getName(),
                purchaseInputs, paymentInputs, adjustmentInputs, openIds,
                startDate, endDate, includeCancelled);
    }

    // ─────────────────────────────────────────────────────────────────────
    // Assembly
    // ─────────────────────────────────────────────────────────────────────

    private DetailedAccountStatementDto assemble(MovementBuilder.PartySide side,
                                                 String accountType, Long accountId, String accountName,
                                                 List<StatementInputs.SaleInput> baseDocuments,
                                                 List<StatementInputs.PaymentInput> basePayments,
                                                 List<StatementInputs.AdjustmentInput> baseAdjustments,
                                                 Map<Long, String> canonicalOpen,
                                                 LocalDate startDate, LocalDate endDate,
                                                 boolean includeCancelled) {
        // The base currency is read from the client feature configuration on every call.
        String baseCurrency = clientFeatures.getBaseCurrency();
        StatementInputs baseInputs = new StatementInputs(baseDocuments, basePayments, baseAdjustments);
        // A party dealt in a single non-base currency reads in that currency;
        // otherwise the statement stays base-denominated.
        String nativeCurrency = NativeDenominator.soleCurrency(baseInputs, baseCurrency);
        // When soleCurrency finds one non-base currency, every document, payment and adjustment is
        // converted to it, and all later steps work in that currency; baseInputs is kept for the
        // base-currency closing below.
        StatementInputs inputs = nativeCurrency == null ? baseInputs
                : NativeDenominator.toNative(baseInputs, side);
        List<StatementInputs.SaleInput> documents = inputs.sales();
        List<StatementInputs.PaymentInput> payments = inputs.payments();

        // Period run with the caller's dates and cancellation choice; its rows and opening and
        // closing balances feed the movements, summary and header.
        MovementBuilder.MovementResult result =
                MovementBuilder.build(inputs, side, startDate, endDate, includeCancelled, true);
        // Uses the same lists the rows were built from, so each row's parent is looked up among
        // the inputs that produced it.
        List<MovementRow> rows = withRecordedCurrency(result.rows(), documents, payments, inputs.adjustments());

        // Unbounded run with cancelled documents included; the position, the invoice-row set and
        // the path set come from it, so they do not depend on the requested period.
        MovementBuilder.MovementResult all =
                MovementBuilder.build(inputs, side, null, null, true, false);

        Set<Long> invoiceRowIds = new HashSet<>();
        Set<Long> pathDocIds = new HashSet<>();
        // SALE rows mark a document as an invoice; SALE and CANCELLED_PAIR rows together mark the
        // documents used for payment timing and payment grouping.
        for (MovementRow r : all.rows()) {
            if (r.kind() == Kind.SALE) invoiceRowIds.add(r.documentId());
            if (r.kind() == Kind.SALE || r.kind() == Kind.CANCELLED_PAIR) pathDocIds.add(r.documentId());
        }
        // Only open documents that appear as invoice rows enter the position.
        List<Long> openIds = canonicalOpen.keySet().stream().filter(invoiceRowIds::contains).toList();

        // PositionBuilder receives the all-time rows and closing balance, not the period ones, so
        // the position describes the whole account.
        PositionBuilder.Result pos =
                PositionBuilder.build(all.rows(), documents, new LinkedHashSet<>(openIds),
                        side, all.closingBalance());
        // A failing identity is only logged; the statement is still returned, with identityHolds
        // false in its position.
        if (!pos.identityHolds()) {
            log.error("Statement position does not close for {} {}: balance {}",
                    accountType, accountId, pos.balance());
        }

        // Lookup from document id to input, used by the open-invoice list and by avgDaysToPay.
        Map<Long, StatementInputs.SaleInput> docById = new HashMap<>();
        documents.forEach(d -> docById.put(d.id(), d));

        // Age is counted in whole days from the document date to today, so a document dated ten
        // days ago reports 10 and the figure grows daily; paid, returned and remaining come from
        // the position maps keyed by the same id.
        List<DetailedAccountStatementDto.OpenInvoice> openInvoices = openIds.stream()
                .map(id -> DetailedAccountStatementDto.OpenInvoice.builder()
                        .documentId(id)
                        .label(MovementBuilder.documentLabel(side, id))
                        .dateTime(docById.get(id).dateTime())
                        .total(docById.get(id).baseAmount())
                        .paid(pos.paidByOpenInvoice().get(id))
                        .returned(pos.returnedByOpenInvoice().get(id))
                        .remaining(pos.remainingByOpenInvoice().get(id))
                        .status(canonicalOpen.get(id))
                        .ageDays(ChronoUnit.DAYS.between(docById.get(id).dateTime().toLocalDate(), LocalDate.now()))
                        .itemCount(docById.get(id).itemCount())
                        .build())
                .toList();

        // Base-currency closing: the total reconciled against the ledger.
        BigDecimal baseClosing = nativeCurrency == null
                ? result.closingBalance()
                : MovementBuilder.build(baseInputs, side, startDate, endDate, includeCancelled, false)
                        .closingBalance();
        // One day after endDate is the cut-off, so a sum of lines before it covers the whole end
        // date; with no end date the far-future cut-off takes everything.
        LocalDate ledgerBefore = endDate == null ? END_OF_TIME : endDate.plusDays(1);
        // Picks the client or supplier ledger sum for the same account id; if the sum is null, no
        // difference is computed.
        BigDecimal ledgerBalance = side == MovementBuilder.PartySide.CLIENT
                ? journalLineRepository.sumClientNetBefore(accountId, ledgerBefore)
                : journalLineRepository.sumSupplierNetBefore(accountId, ledgerBefore);
        // A difference within money tolerance is not reported.
        BigDecimal ledgerDifference = ledgerBalance == null ? null
                : ledgerBalance.subtract(baseClosing);
        // A null difference therefore means either no ledger figure or one that agrees with the
        // base closing within money tolerance.
        if (ledgerDifference != null
                && MoneyTolerance.isUnchanged(ledgerBalance, baseClosing)) {
            ledgerDifference = null;
        }

        // openingBalance and closingBalance are in the statement currency, while
        // baseClosingBalance stays in base currency for comparison with the ledger.
        return DetailedAccountStatementDto.builder()
                .header(DetailedAccountStatementDto.Header.builder()
                        .accountType(accountType)
                        .accountId(accountId)
                        .accountName(accountName)
                        .startDate(startDate)
                        .endDate(endDate)
                        .openingBalance(result.openingBalance())
                        .closingBalance(result.closingBalance())
                        .currency(nativeCurrency == null ? baseCurrency : nativeCurrency)
                        .nativeDenominated(nativeCurrency != null)
                        .baseClosingBalance(baseClosing)
                        .multiCurrency(holdsMoreThanOneCurrency(documents, payments, inputs.adjustments()))
                        .ledgerBalance(ledgerBalance)
                        .ledgerDifference(ledgerDifference)
                        .build())
                .movements(rows)
                .summary(summarise(result.openingBalance(), result.closingBalance(), rows,
                        avgDaysToPay(payments, docById, pathDocIds, side, startDate, endDate)))
                .openInvoices(openInvoices)
                .payments(PaymentGrouper.group(payments, pathDocIds, side, startDate, endDate))
                .position(DetailedAccountStatementDto.Position.builder()
                        .openInvoicesRemaining(pos.openInvoicesRemaining())
                        .unlinkedPayments(pos.unlinkedPayments())
                        .unlinkedAdjustments(pos.unlinkedAdjustments())
                        .unsettledReturns(pos.unsettledReturns())
                        .cancelledPairsNet(pos.cancelledPairsNet())
                        .balance(pos.balance())
                        .identityHolds(pos.identityHolds())
                        .asOfDate(LocalDate.now())
                        .build())
                .build();
    }

    /** Bounds an item list to the preview unless the statement was asked for in full. */
    private static List<StatementItem> itemsFor(List<StatementItem> all, boolean fullItems) {
        // Example: five lines with fullItems false give the first three; List.copyOf turns the
        // subList view into an unmodifiable list of its own.
        return List.copyOf(fullItems ? all : all.subList(0, Math.min(PREVIEW_ITEMS, all.size())));
    }

    /** Loads and groups the item lines of every document of a client. */
    private Map<Long, List<StatementItem>> loadLines(Long clientId) {
        return groupLines(saleItemRepository.findStatementLinesByClient(clientId));
    }

    /** Supplier-side twin: purchase lines keyed by document id. */
    private Map<Long, List<StatementItem>> loadPurchaseLines(Long supplierId) {
        return groupLines(purchaseItemRepository.findStatementLinesBySupplier(supplierId));
    }

    /** Groups (documentId, name, quantity, unit price) rows by document, line amounts precomputed. */
    private static Map<Long, List<StatementItem>> groupLines(List<Object[]> rows) {
        // Documents without any lines get no entry; callers fall back to an empty list.
        Map<Long, List<StatementItem>> byDocument = new HashMap<>();
        for (Object[] r : rows) {
            // Columns are read by position as document id, name, quantity and unit price, so the
            // repository query must keep that order.
            BigDecimal qty = (BigDecimal) r[2];
            BigDecimal unit = (BigDecimal) r[3];
            // A null name becomes empty text, so StatementItem never receives a null name.
            String name = r[1] == null ? "" : r[1].toString();
            // Example: quantity 2 and unit price 7.50 give a line amount of 15.00; if either is
            // null the amount stays null rather than zero.
            BigDecimal line = (qty == null || unit == null) ? null : qty.multiply(unit);
            // The id column is read as any Number; within each document, lines keep the order the
            // query returned them in.
            byDocument.computeIfAbsent(((Number) r[0]).longValue(), k -> new ArrayList<>())
                    .add(new StatementItem(name, qty, unit, line));
        }
        return byDocument;
    }

    // ── Entity → engine input ───────────────────────────────────────────

    private static StatementInputs.SaleInput toInput(Sale s, Set<Long> withActiveReturn,
                                                     Map<Long, List<StatementItem>> lines,
                                                     boolean fullItems) {
        // The item count passed below is the full line count even when only the preview is kept,
        // so a statement can show three lines of eight.
        List<StatementItem> all = lines.getOrDefault(s.getId(), List.of());
        return new StatementInputs.SaleInput(
                s.getId(), s.getSaleDate(), s.getBaseAmount(), s.getPaidAmount(),
                s.getType().name(), s.getStatus().name(),
                withActiveReturn.contains(s.getId()),
                s.getOriginalSale() == null ? null : s.getOriginalSale().getId(),
                s.getCurrencyMode(), s.getTotalAmount(),
                all.size(), itemsFor(all, fullItems));
    }

    /**
     * Each payment carries whichever of its sale or purchase link is set, so one mapper serves
     * both sides; a missing category stays null.
     */
    private static StatementInputs.PaymentInput toInput(Payment p) {
        return new StatementInputs.PaymentInput(
                p.getId(), p.getPaymentDate(), p.getBaseAmount(), p.getAppliedAmount(),
                p.getSale() == null ? null : p.getSale().getId(),
                p.getPurchase() == null ? null : p.getPurchase().getId(),
                p.getReceiptNumber(), p.getPaymentGroupId(),
                p.getCurrencyMode(), p.getTotalAmount(),
                p.getPaymentCategory() == null ? null : p.getPaymentCategory().name());
    }

    /**
     * Client adjustments fill only the sale link and leave the purchase link null; the supplier
     * mapper does the reverse.
     */
    private static StatementInputs.AdjustmentInput toInput(ClientBalanceAdjustment a) {
        return new StatementInputs.AdjustmentInput(
                a.getId(), a.getEffectiveDate(), a.getCreatedAt(), a.getAmount(),
                a.getDirection().name(), a.getSaleId(), null, a.getNote(),
                a.getCurrencyMode(), a.getDisplayAmount(),
                a.getType() == null ? null : a.getType().name());
    }

    private static StatementInputs.SaleInput toInput(Purchase p, Set<Long> withActiveReturn,
                                                     Map<Long, List<StatementItem>> lines,
                                                     boolean fullItems) {
        List<StatementItem> all = lines.getOrDefault(p.getId(), List.of());
        // A purchase without a type is labelled as an ordinary PURCHASE.
        return new StatementInputs.SaleInput(
                p.getId(), p.getPurchaseDate(), p.getBaseAmount(), p.getPaidAmount(),
                p.getType() == null ? Purchase.PurchaseType.PURCHASE.name() : p.getType().name(),
                p.getStatus().name(),
                // A purchase without a type never counts as having an active return.
                p.getType() != null && withActiveReturn.contains(p.getId()),
                p.getOriginalPurchase() == null ? null : p.getOriginalPurchase().getId(),
                p.getCurrencyMode(), p.getTotalAmount(),
                all.size(), itemsFor(all, fullItems));
    }

    private static StatementInputs.AdjustmentInput toInput(SupplierBalanceAdjustment a) {
        return new StatementInputs.AdjustmentInput(
                a.getId(), a.getEffectiveDate(), a.getCreatedAt(), a.getAmount(),
                a.getDirection().name(), null, a.getPurchaseId(), a.getNote(),
                a.getCurrencyMode(), a.getDisplayAmount(),
                a.getType() == null ? null : a.getType().name());
    }

    /**
     * Attaches each movement's recorded currency mode and original amount:
     * settlements and reversals by their share of the owning document or
     * payment, adjustments by their recorded display amount. Rows without a
     * currency mode carry no original amount.
     */
    private static List<MovementRow> withRecordedCurrency(List<MovementRow> rows,
                                                          List<StatementInputs.SaleInput> sales,
                                                          List<StatementInputs.PaymentInput> payments,
                                                          List<StatementInputs.AdjustmentInput> adjustments) {
        // Id maps let each row find its source document, payment or adjustment directly; a later
        // duplicate id would overwrite an earlier one.
        Map<Long, StatementInputs.SaleInput> saleById = new HashMap<>();
        sales.forEach(s -> saleById.put(s.id(), s));
        Map<Long, StatementInputs.PaymentInput> paymentById = new HashMap<>();
        payments.forEach(p -> paymentById.put(p.id(), p));
        Map<Long, StatementInputs.AdjustmentInput> adjustmentById = new HashMap<>();
        adjustments.forEach(a -> adjustmentById.put(a.id(), a));

        List<MovementRow> out = new ArrayList<>(rows.size());
        for (MovementRow r : rows) {
            // The row amount is its debit, or its credit when the debit is zero; a row with debit
            // 0 and credit 40 works with 40.
            BigDecimal amount = r.debit().signum() != 0 ? r.debit() : r.credit();
            String mode = r.currencyMode();
            BigDecimal original = r.originalAmount();
            switch (r.kind()) {
                case COUNTER_CASH, REFUND, CANCELLED_PAIR -> {
                    StatementInputs.SaleInput parent = saleById.get(r.documentId());
                    // If the owning document is not among the inputs, the row keeps the original
                    // amount it already carried.
                    if (parent != null) {
                        original = NativeDenominator.share(amount, parent.baseAmount(), parent.originalAmount());
                    }
                }
                case PAYMENT -> {
                    StatementInputs.PaymentInput p = paymentById.get(r.documentId());
                    // Rows that already carry pieces keep their own original amount; only rows
                    // without pieces are rescaled from the payment's amounts.
                    if (r.pieces() == null && p != null) {
                        original = NativeDenominator.share(amount, p.baseAmount(), p.originalAmount());
                    }
                }
                case ADJUSTMENT -> {
                    StatementInputs.AdjustmentInput a = adjustmentById.get(r.documentId());
                    // An adjustment overrides the row's mode only when both its mode and display
                    // amount are recorded; otherwise the row's own values stay.
                    if (a != null && a.currencyMode() != null && a.displayAmount() != null) {
                        mode = a.currencyMode();
                        original = a.displayAmount();
                    }
                }
                default -> { }
            }
            // Clearing the original amount whenever no mode is known keeps a figure from appearing
            // without its currency.
            if (mode == null) original = null;
            // Every other field is copied unchanged, so a new field added to MovementRow must also
            // be carried over here.
            out.add(new MovementRow(r.dateTime(), r.kind(), r.documentId(), r.label(), r.labelKey(),
                    r.description(), r.debit(), r.credit(), r.runningBalance(),
                    r.cancelled(), r.itemCount(), r.itemsPreview(), r.documentStatus(),
                    r.receiptNumber(), r.settledDocumentLabel(), mode, original, r.pieces()));
        }
        return out;
    }

    /**
     * True when the documents (not cancelled, or with an active return), payments
     * and adjustments carry more than one non-blank currency mode.
     */
    private static boolean holdsMoreThanOneCurrency(List<StatementInputs.SaleInput> sales,
                                                    List<StatementInputs.PaymentInput> payments,
                                                    List<StatementInputs.AdjustmentInput> adjustments) {
        Set<String> modes = new HashSet<>();
        Predicate<String> real = m -> m != null && !m.isBlank();
        // A cancelled document without an active return does not count, so a cancelled sale in a
        // second currency does not by itself flag the statement as multi-currency.
        sales.stream().filter(s -> !"CANCELLED".equals(s.status()) || s.hasActiveReturn())
                .map(StatementInputs.SaleInput::currencyMode).filter(real).forEach(modes::add);
        payments.stream().map(StatementInputs.PaymentInput::currencyMode).filter(real).forEach(modes::add);
        adjustments.stream().map(StatementInputs.AdjustmentInput::currencyMode).filter(real).forEach(modes::add);
        // Example: two rows both in mode A leave one entry in the set and give false; null and
        // blank modes never count.
        return modes.size() > 1;
    }

    /**
     * Average days from document date to settlement, over this period's payments
     * that settled a document on this side's selling path (sale / cancelled pair).
     * Null when no such payment lands in the period.
     */
    private static BigDecimal avgDaysToPay(List<StatementInputs.PaymentInput> payments,
                                           Map<Long, StatementInputs.SaleInput> docById,
                                           Set<Long> pathDocIds,
                                           MovementBuilder.PartySide side,
                                           LocalDate start, LocalDate end) {
        long sum = 0;
        int n = 0;
        for (StatementInputs.PaymentInput p : payments) {
            // Client payments link by saleId and supplier payments by purchaseId; the other link
            // is ignored.
            Long link = side == MovementBuilder.PartySide.CLIENT ? p.saleId() : p.purchaseId();
            if (link == null || !pathDocIds.contains(link)) continue;
            StatementInputs.SaleInput doc = docById.get(link);
            if (doc == null) continue;
            LocalDate paid = p.dateTime().toLocalDate();
            // Both bounds are inclusive, and either may be null to leave that side open.
            if (start != null && paid.isBefore(start)) continue;
            if (end != null && paid.isAfter(end)) continue;
            long days = ChronoUnit.DAYS.between(doc.dateTime().toLocalDate(), paid);
            // A payment dated before its document counts as zero days instead of lowering the
            // average.
            sum += Math.max(0, days);
            n++;
        }
        // Example: waits of 1, 2 and 2 days sum to 5 over 3 payments, giving 1.666…, which rounds
        // half-up to 1.7.
        return n == 0 ? null : BigDecimal.valueOf(sum)
                .divide(BigDecimal.valueOf(n), 1, RoundingMode.HALF_UP);
    }

    /**
     * Totals the period rows by kind for the summary; the prior and closing balances pass through
     * unchanged.
     */
    private static DetailedAccountStatementDto.Summary summarise(BigDecimal opening, BigDecimal closing,
                                                                 List<MovementRow> rows, BigDecimal avgDaysToPay) {
        BigDecimal charges = BigDecimal.ZERO, returns = BigDecimal.ZERO,
                paid = BigDecimal.ZERO, adjusted = BigDecimal.ZERO;
        for (MovementRow r : rows) {
            switch (r.kind()) {
                case SALE -> charges = charges.add(r.debit());
                case PAYMENT, COUNTER_CASH -> paid = paid.add(r.credit());
                // Returns are net of refunds: a return credit of 100 and a refund debit of 30 give
                // period returns of 70.
                case RETURN -> returns = returns.add(r.credit());
                case REFUND -> returns = returns.subtract(r.debit());
                // Cancelled pairs and adjustments are netted as debit minus credit, so this figure
                // can be negative.
                case CANCELLED_PAIR, ADJUSTMENT ->
                        adjusted = adjusted.add(r.debit()).subtract(r.credit());
                // Any other kind aborts the statement with an exception, so a new Kind must be
                // handled here before it can appear in period rows.
                default -> throw new IllegalStateException("unhandled kind " + r.kind());
            }
        }
        return DetailedAccountStatementDto.Summary.builder()
                .priorBalance(opening)
                .periodCharges(charges)
                .periodReturns(returns)
                .periodPayments(paid)
                .periodAdjustments(adjusted)
                .avgDaysToPay(avgDaysToPay)
                .closingBalance(closing)
                .build();
    }
}
