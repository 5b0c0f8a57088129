package com.landabex.accounting.service;

import com.landabex.accounting.dto.AccountBalanceSummary;
import com.landabex.accounting.dto.BadDebtWriteOffDto;
import com.landabex.accounting.dto.FxRevaluationDto;
import com.landabex.accounting.dto.PeriodCloseDto;
import com.landabex.accounting.dto.PeriodClosePreviewDto;
import com.landabex.accounting.entity.Account;
import com.landabex.accounting.entity.FixedAsset;
import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.entity.PeriodClose;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.entity.ShareholderOwnershipPeriod;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.enums.AccountType;
import com.landabex.accounting.enums.EntryStatus;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.event.CostAdjustmentPostedEvent;
import com.landabex.accounting.repository.AccountRepository;
import com.landabex.accounting.repository.FixedAssetRepository;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.repository.PeriodCloseRepository;
import com.landabex.accounting.repository.ShareholderOwnershipPeriodRepository;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.CurrencyExchange;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.ManufacturingOrder;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductIngredient;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.CurrencyExchangeRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.ManufacturingOrderRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.MoneyTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class AccountingService {

    private final AccountRepository accountRepository;
    private final JournalEntryRepository journalEntryRepository;
    private final JournalEntryLineRepository lineRepository;
    private final PeriodCloseRepository periodCloseRepository;
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final PaymentRepository paymentRepository;
    private final StockAdjustmentRepository stockAdjustmentRepository;
    private final ExpenseRepository expenseRepository;
    private final ClientRepository clientRepository;
    private final ClientBalanceAdjustmentRepository balanceAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;
    private final CurrencyExchangeRepository currencyExchangeRepository;
    private final ManufacturingOrderRepository manufacturingOrderRepository;
    private final PackagedClientFeatures clientFeatures;
    private final ShareholderRepository shareholderRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    private final ShareholderOwnershipPeriodRepository shareholderOwnershipPeriodRepository;
    private final FixedAssetRepository fixedAssetRepository;

    // ── Sales ─────────────────────────────────────────────────────────────────

    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseSale(Long saleId) {
        journaliseSale(saleId, null);
    }

    /**
     * @param originalCashOverride when non-null, used as the cash part of the sale instead of
     *   {@code sale.paidAmount}; the remainder of the base amount goes on account.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseSale(Long saleId, BigDecimal originalCashOverride) {
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new IllegalStateException("Sale not found: " + saleId));
        if (sale.getStatus() == Sale.SaleStatus.CANCELLED) return;

        assertPeriodOpen(sale.getSaleDate() != null ? sale.getSaleDate().toLocalDate() : LocalDate.now());

        BigDecimal baseAmount = sale.getBaseAmount();
        if (baseAmount == null || baseAmount.compareTo(BigDecimal.ZERO) == 0) return;

        BigDecimal discountAmount = (sale.getDiscountAmount() != null ? sale.getDiscountAmount() : BigDecimal.ZERO)
                .add(sale.getSettlementDiscountAmount() != null ? sale.getSettlementDiscountAmount() : BigDecimal.ZERO);
        BigDecimal grossAmount = baseAmount.add(discountAmount);
        BigDecimal paidAmount = originalCashOverride != null ? originalCashOverride
                : (sale.getPaidAmount() != null ? sale.getPaidAmount() : baseAmount);
        BigDecimal onAccountAmount = baseAmount.subtract(paidAmount);

        boolean isReturn = sale.getType() == Sale.SaleType.RETURN || sale.getType() == Sale.SaleType.REFUND;
        boolean foreign = isForeignCurrency(sale.getCurrencyMode(), sale.getCurrencyRate());
        BigDecimal rate = sale.getCurrencyRate();

        JournalEntry entry = entry(
                sale.getSaleDate() != null ? sale.getSaleDate().toLocalDate() : LocalDate.now(),
                ReferenceType.SALE, saleId,
                isReturn ? "Return #" + saleId : "Sale #" + saleId,
                foreign ? sale.getCurrencyMode() : null, foreign ? rate : null);

        // Resolve client for AR entries — from sale, or from original sale for returns.
        Long clientId = sale.getClient() != null
                ? sale.getClient().getId()
                : (isReturn && sale.getOriginalSale() != null && sale.getOriginalSale().getClient() != null
                ? sale.getOriginalSale().getClient().getId() : null);

        // Consignment handling: the gross of sale lines tied to a consignment lot goes to
        // Consignment Payable (2200) instead of revenue. The share is clamped to [0, gross].
        BigDecimal consignmentGross = computeConsignmentGrossShare(sale);
        if (consignmentGross.compareTo(grossAmount) > 0) {
            consignmentGross = grossAmount;
        }
        if (consignmentGross.signum() < 0) {
            consignmentGross = BigDecimal.ZERO;
        }
        BigDecimal ownedGross = grossAmount.subtract(consignmentGross);
        BigDecimal foreignConsignmentGross = toForeign(consignmentGross, rate, foreign);
        BigDecimal foreignOwnedGross = toForeign(ownedGross, rate, foreign);

        if (isReturn) {
            // DR 4200 (owned portion) + DR 2200 (consignment portion) — together the full gross,
            // offset by the Cr Cash/AR and Cr discount lines below.
            if (ownedGross.signum() > 0) {
                addLine(entry, require("4200"), ownedGross, null, "Return amount",
                        "journalReturnAmount", null, foreignOwnedGross);
            }
            if (consignmentGross.signum() > 0) {
                addLine(entry, require("2200"), consignmentGross, null,
                        "Consignment return — payable reduced", "journalConsignmentReturnPayable",
                        null, foreignConsignmentGross);
            }
            if (paidAmount.signum() > 0) {
                addLine(entry, require("1100"), null, paidAmount, "Cash refunded",
                        "journalCashRefunded", null, toForeign(paidAmount, rate, foreign));
            }
            if (onAccountAmount.signum() > 0) {
                addLine(entry, require("1200"), null, onAccountAmount, "AR credit reduction",
                        "journalArCreditReduction", null, toForeign(onAccountAmount, rate, foreign))
                        .setClientId(clientId);
            }
            if (discountAmount.signum() > 0) {
                addLine(entry, require("4150"), null, discountAmount, "Discount reversed",
                        "journalDiscountReversed", null, toForeign(discountAmount, rate, foreign));
            }
        } else {
            // Cash / AR on the net base amount, plus the discount as a debit, against the gross revenue.
            if (paidAmount.signum() > 0) {
                addLine(entry, require("1100"), paidAmount, null, "Cash collected",
                        "journalCashCollected", null, toForeign(paidAmount, rate, foreign));
            }
            if (onAccountAmount.signum() > 0) {
                addLine(entry, require("1200"), onAccountAmount, null, "Amount on account",
                        "journalAmountOnAccount", null, toForeign(onAccountAmount, rate, foreign))
                        .setClientId(clientId);
            }
            if (discountAmount.signum() > 0) {
                addLine(entry, require("4150"), discountAmount, null, "Sales discount",
                        "journalSalesDiscount", null, toForeign(discountAmount, rate, foreign));
            }
            // Revenue: CR 4100 (owned portion) + CR 2200 (consignment portion)
            if (ownedGross.signum() > 0) {
                addLine(entry, require("4100"), null, ownedGross, "Sales revenue",
                        "journalSalesRevenue", null, foreignOwnedGross);
            }
            if (consignmentGross.signum() > 0) {
                addLine(entry, require("2200"), null, consignmentGross,
                        "Consignment sale — payable to supplier", "journalConsignmentSalePayable",
                        null, foreignConsignmentGross);
            }
        }

        // COGS Debit (expense) + Inventory Credit (asset)
        addCogsLines(entry, sale, isReturn, rate, foreign);
        saveOriginalEntry(entry);
    }

    /**
     * Reverses a sale's accounting and re-journalises it at its current (amended) level.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void handleSaleAmended(Long saleId) {
        reverseJournalEntries(ReferenceType.SALE, saleId);
        // Re-journalise at whatever the sale now contains, unless it is cancelled or empty.
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new IllegalStateException("Sale not found: " + saleId));
        if (sale.getStatus() != Sale.SaleStatus.CANCELLED
                && sale.getBaseAmount() != null && sale.getBaseAmount().compareTo(BigDecimal.ZERO) > 0) {
            journaliseSale(saleId);
        }
    }

    /**
     * Creates a standalone COGS entry for a historical sale that predates the COGS feature.
     * Only adds Debit 5100 (expense) + Credit 1300 (inventory reduction) — does NOT touch
     * revenue, client accounts, or sales discount. It creates a separate, additive entry
     * rather than modifying existing lines.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void backfillSaleCogs(Long saleId) {
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new IllegalStateException("Sale not found: " + saleId));
        BigDecimal totalCogs = computeTotalCogs(sale);
        if (totalCogs == null || totalCogs.compareTo(BigDecimal.ZERO) == 0) return;

        boolean isReturn = sale.getType() == Sale.SaleType.RETURN || sale.getType() == Sale.SaleType.REFUND;
        boolean foreign = isForeignCurrency(sale.getCurrencyMode(), sale.getCurrencyRate());
        BigDecimal rate = sale.getCurrencyRate();
        BigDecimal foreignCogs = toForeign(totalCogs, rate, foreign);

        LocalDate date = sale.getSaleDate() != null ? sale.getSaleDate().toLocalDate() : LocalDate.now();
        if (isPeriodClosed(date)) return;
        JournalEntry entry = entry(date, ReferenceType.SALE, saleId,
                "COGS backfill — " + (isReturn ? "Return" : "Sale") + " #" + saleId,
                foreign ? sale.getCurrencyMode() : null, foreign ? rate : null);

        if (isReturn) {
            addLine(entry, require("1300"), totalCogs, null, "Inventory returned",
                    "journalInventoryReturned", null, foreignCogs);
            addLine(entry, require("5100"), null, totalCogs, "COGS reversed",
                    "journalCogsReversed", null, foreignCogs);
        } else {
            addLine(entry, require("5100"), totalCogs, null, "Cost of goods sold", "journalCogs", null, foreignCogs);
            addLine(entry, require("1300"), null, totalCogs, "Inventory reduced", "journalInventoryReduced", null, foreignCogs);
        }
        journalEntryRepository.save(entry);
    }

    // ── Purchases ─────────────────────────────────────────────────────────────

    @Transactional(propagation = Propagation.MANDATORY)
    public void journalisePurchase(Long purchaseId) {
        journalisePurchase(purchaseId, null);
    }

    /** @param originalCashOverride original cash/AP split point — see {@link #journaliseSale(Long, BigDecimal)}. */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journalisePurchase(Long purchaseId, BigDecimal originalCashOverride) {
        Purchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new IllegalStateException("Purchase not found: " + purchaseId));
        if (purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) return;

        assertPeriodOpen(purchase.getPurchaseDate() != null ? purchase.getPurchaseDate().toLocalDate() : LocalDate.now());

        BigDecimal baseAmount = purchase.getBaseAmount();
        if (baseAmount == null || baseAmount.compareTo(BigDecimal.ZERO) == 0) return;

        BigDecimal paidAmount = originalCashOverride != null ? originalCashOverride
                : (purchase.getPaidAmount() != null ? purchase.getPaidAmount() : baseAmount);
        BigDecimal unpaidAmount = baseAmount.subtract(paidAmount);

        boolean foreign = isForeignCurrency(purchase.getCurrencyMode(), purchase.getCurrencyRate());
        BigDecimal rate = purchase.getCurrencyRate();

        JournalEntry entry = entry(
                purchase.getPurchaseDate() != null ? purchase.getPurchaseDate().toLocalDate() : LocalDate.now(),
                ReferenceType.PURCHASE, purchaseId, "Purchase #" + purchaseId,
                foreign ? purchase.getCurrencyMode() : null, foreign ? rate : null);

        Long supplierId = purchase.getSupplier() != null ? purchase.getSupplier().getId() : null;
        boolean isReturn = purchase.getType() == Purchase.PurchaseType.RETURN;
        // A return with no line items is a pure cash refund that settles payables with no
        // goods involved: Debit 1100 Cash / Credit 2100 AP. A return that carries line items
        // takes the inventory path below — it's a goods return.
        boolean isCashSettlement = isReturn && (purchase.getItems() == null || purchase.getItems().isEmpty());

        if (isCashSettlement) {
            addLine(entry, require("1100"), baseAmount, null, "Cash refunded by supplier",
                    "journalCashRefundedBySupplier", null, toForeign(baseAmount, rate, foreign));
            addLine(entry, require("2100"), null, baseAmount, "Accounts payable settled",
                    "journalApSettled", null, toForeign(baseAmount, rate, foreign))
                    .setSupplierId(supplierId);
        } else if (isReturn) {
            addLine(entry, require("2100"), baseAmount, null, "Accounts payable reduced (return)",
                    "journalApReducedReturn", null, toForeign(baseAmount, rate, foreign))
                    .setSupplierId(supplierId);
            addLine(entry, require("1300"), null, baseAmount, "Inventory returned",
                    "journalInventoryReturnedPurchase", null, toForeign(baseAmount, rate, foreign));
        } else {
            addLine(entry, require("1300"), baseAmount, null, "Inventory received",
                    "journalInventoryReceived", null, toForeign(baseAmount, rate, foreign));
            if (paidAmount.signum() > 0) {
                addLine(entry, require("1100"), null, paidAmount, "Cash paid to supplier",
                        "journalCashPaidToSupplier", null, toForeign(paidAmount, rate, foreign));
            }
            if (unpaidAmount.signum() > 0) {
                addLine(entry, require("2100"), null, unpaidAmount, "Accounts payable created",
                        "journalApCreated", null, toForeign(unpaidAmount, rate, foreign))
                        .setSupplierId(supplierId);
            }
        }

        saveOriginalEntry(entry);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void reversePurchase(Long purchaseId) {
        reverseJournalEntries(ReferenceType.PURCHASE, purchaseId);
    }

    // ── Payments ──────────────────────────────────────────────────────────────

    @Transactional(propagation = Propagation.MANDATORY)
    public void journalisePayment(Long paymentId) {
        Payment payment = paymentRepository.findById(paymentId)
                .orElseThrow(() -> new IllegalStateException("Payment not found: " + paymentId));
        if (payment.getStatus() == Payment.PaymentStatus.CANCELLED) return;

        BigDecimal amount = payment.getBaseAmount();
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) return;

        assertPeriodOpen(payment.getPaymentDate() != null ? payment.getPaymentDate().toLocalDate() : LocalDate.now());

        boolean foreign = isForeignCurrency(payment.getCurrencyMode(), payment.getCurrencyRate());
        BigDecimal rate = payment.getCurrencyRate();
        BigDecimal foreignAmt = toForeign(amount, rate, foreign);

        LocalDate date = payment.getPaymentDate() != null ? payment.getPaymentDate().toLocalDate() : LocalDate.now();
        JournalEntry entry;

        if (payment.getPaymentCategory() == Payment.PaymentCategory.GENERAL_DEPOSIT) {
            entry = entry(date, ReferenceType.PAYMENT_IN, paymentId, "Cash deposit #" + paymentId,
                    foreign ? payment.getCurrencyMode() : null, foreign ? rate : null);
            addLine(entry, require("1100"), amount, null, "Cash injected into drawer",
                    "journalCashInjected", null, foreignAmt);
            addLine(entry, require("3100"), null, amount, "Owner equity injection",
                    "journalOwnerEquityInjection", null, foreignAmt);

        } else if (payment.getType() == Payment.PaymentType.IN) {
            Long clientId = payment.getClient() != null ? payment.getClient().getId() : null;
            entry = entry(date, ReferenceType.PAYMENT_IN, paymentId, "Payment received #" + paymentId,
                    foreign ? payment.getCurrencyMode() : null, foreign ? rate : null);
            addLine(entry, require("1100"), amount, null, "Cash received",
                    "journalCashReceived", null, foreignAmt);
            addLine(entry, require("1200"), null, amount, "AR settled",
                    "journalArSettled", null, foreignAmt)
                    .setClientId(clientId);

        } else {
            // PaymentType.OUT
            Long supplierId = payment.getSupplier() != null ? payment.getSupplier().getId() : null;
            entry = entry(date, ReferenceType.PAYMENT_OUT, paymentId, "Payment to supplier #" + paymentId,
                    foreign ? payment.getCurrencyMode() : null, foreign ? rate : null);
            addLine(entry, require("2100"), amount, null, "AP settled",
                    "journalApSettled", null, foreignAmt)
                    .setSupplierId(supplierId);
            addLine(entry, require("1100"), null, amount, "Cash paid",
                    "journalCashPaid", null, foreignAmt);
        }

        saveOriginalEntry(entry);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void reversePayment(Long paymentId) {
        // Resolve reference type to match how the forward entry was posted.
        Payment payment = paymentRepository.findById(paymentId)
                .orElseThrow(() -> new IllegalStateException("Payment not found: " + paymentId));
        ReferenceType type = payment.getPaymentCategory() == Payment.PaymentCategory.GENERAL_DEPOSIT
                || payment.getType() == Payment.PaymentType.IN
                ? ReferenceType.PAYMENT_IN : ReferenceType.PAYMENT_OUT;
        reverseJournalEntries(type, paymentId);
    }

    // ── Shareholder transactions ───────────────────────────────────────────────

    /**
     * Posts the journal entry for a shareholder capital/drawing/retained-earnings transaction,
     * keyed by the transaction's own id.
     *
     * <p>Account mapping by type:
     * <ul>
     *   <li>{@code CONTRIBUTION} — Dr 1100 Cash (asset) / Cr 3150 Shareholder Contributions (equity)</li>
     *   <li>{@code WITHDRAWAL} — Dr 3150 (equity, down) / Cr 1100 Cash; the drawing goes to the
     *       equity account, NOT the P&L expense 5200, so it does not reduce net income.</li>
     *   <li>{@code RETAINED_EARNINGS_ALLOCATION} — Dr Retained Earnings / Cr Retained Earnings,
     *       with the credit leg tagged with {@code shareholderId} (a self-transfer that shifts the
     *       credit from the unallocated pool to a named holder).</li>
     * </ul>
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseShareholderTransaction(Long transactionId) {
        ShareholderTransaction tx = shareholderTransactionRepository.findById(transactionId)
                .orElseThrow(() -> new IllegalStateException("Shareholder transaction not found: " + transactionId));
        // Cancelled transactions are not journalised.
        if (tx.getStatus() == ShareholderTransaction.Status.CANCELLED) return;

        BigDecimal amount = tx.getBaseAmount();
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) return;

        assertPeriodOpen(tx.getTransactionDate());

        boolean foreign = isForeignCurrency(tx.getCurrencyMode(), tx.getCurrencyRate());
        BigDecimal rate = tx.getCurrencyRate();
        BigDecimal foreignAmt = toForeign(amount, rate, foreign);
        Long shareholderId = tx.getShareholder().getId();

        ReferenceType refType = switch (tx.getType()) {
            case CONTRIBUTION -> ReferenceType.SHAREHOLDER_CONTRIBUTION;
            case WITHDRAWAL -> ReferenceType.SHAREHOLDER_WITHDRAWAL;
            case RETAINED_EARNINGS_ALLOCATION ->
                    ReferenceType.SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION;
        };
        String description = switch (tx.getType()) {
            case CONTRIBUTION -> "Shareholder contribution #" + transactionId;
            case WITHDRAWAL -> "Shareholder withdrawal #" + transactionId;
            case RETAINED_EARNINGS_ALLOCATION -> "Retained earnings allocation #" + transactionId;
        };

        JournalEntry entry = entry(tx.getTransactionDate(), refType, transactionId, description,
                foreign ? tx.getCurrencyMode() : null, foreign ? rate : null);

        // A user-entered note overrides the default line description (and nulls descriptionKey
        // so it displays verbatim, not as a translation token).
        boolean hasNote = tx.getNotes() != null && !tx.getNotes().isBlank();
        switch (tx.getType()) {
            case CONTRIBUTION -> {
                addLine(entry, require("1100"), amount, null,
                        hasNote ? tx.getNotes() : "Cash received from shareholder",
                        hasNote ? null : "journalShareholderCashIn", null, foreignAmt);
                // Equity credit — shareholder-tagged (it's about this holder's capital).
                addLine(entry, require("3150"), null, amount,
                        hasNote ? tx.getNotes() : "Shareholder capital contribution",
                        hasNote ? null : "journalShareholderContribution", null, foreignAmt)
                        .setShareholderId(shareholderId);
            }
            case WITHDRAWAL -> {
                // Equity debit — shareholder-tagged (about this holder's capital).
                addLine(entry, require("3150"), amount, null,
                        hasNote ? tx.getNotes() : "Shareholder capital withdrawal",
                        hasNote ? null : "journalShareholderWithdrawal", null, foreignAmt)
                        .setShareholderId(shareholderId);
                addLine(entry, require("1100"), null, amount,
                        hasNote ? tx.getNotes() : "Cash paid to shareholder",
                        hasNote ? null : "journalShareholderCashOut", null, foreignAmt);
            }
            case RETAINED_EARNINGS_ALLOCATION -> {
                // Debit (outbound) leg is NOT shareholder-tagged — it's about the unallocated pool.
                addLine(entry, require("3200"), amount, null,
                        hasNote ? tx.getNotes() : "Retained earnings allocated from unallocated pool",
                        hasNote ? null : "journalRetainedEarningsAllocationOut", null, foreignAmt);
                // Credit (inbound) leg IS shareholder-tagged — the per-shareholder share of the distribution.
                addLine(entry, require("3200"), null, amount,
                        hasNote ? tx.getNotes() : "Retained earnings allocated to shareholder",
                        hasNote ? null : "journalRetainedEarningsAllocationIn", null, foreignAmt)
                        .setShareholderId(shareholderId);
            }
        }
        saveOriginalEntry(entry);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void reverseShareholderTransaction(Long transactionId, ShareholderTransaction.Type type) {
        ReferenceType refType = switch (type) {
            case CONTRIBUTION -> ReferenceType.SHAREHOLDER_CONTRIBUTION;
            case WITHDRAWAL -> ReferenceType.SHAREHOLDER_WITHDRAWAL;
            case RETAINED_EARNINGS_ALLOCATION ->
                    ReferenceType.SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION;
        };
        reverseJournalEntries(refType, transactionId);
    }

    // ── Fixed Assets ──────────────────────────────────────────────────────────

    /**
     * Posts the purchase journal entry for a newly created fixed asset.
     * Dr 1500 Fixed Assets at cost / Cr 1100 Cash (or Cr 3100 for opening balance assets).
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseFixedAssetPurchase(Long assetId) {
        FixedAsset asset = fixedAssetRepository.findById(assetId)
                .orElseThrow(() -> new IllegalStateException("Fixed asset not found: " + assetId));
        assertPeriodOpen(asset.getPurchaseDate());

        JournalEntry entry = entry(asset.getPurchaseDate(),
                ReferenceType.FIXED_ASSET_PURCHASE, assetId,
                "Fixed asset acquired: " + asset.getName(), null, null);

        addLine(entry, require("1500"), asset.getBasePurchaseCost(), null,
                "Fixed asset acquisition", "journalFixedAssetAcquisition", null, null);

        if (asset.isOpeningBalance()) {
            // Opening asset: no cash movement — offset with owner equity on the opening balance sheet.
            addLine(entry, require("3100"), null, asset.getBasePurchaseCost(),
                    "Opening balance equity", "journalOpeningBalanceEquity", null, null);
        } else {
            addLine(entry, require("1100"), null, asset.getBasePurchaseCost(),
                    "Cash paid for fixed asset", "journalFixedAssetCashPaid", null, null);
        }
        saveOriginalEntry(entry);
    }

    /**
     * Posts a monthly depreciation JE.
     * Dr 5250 Depreciation Expense / Cr 1550 Accumulated Depreciation.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseDepreciationMonth(Long assetId, String assetName, YearMonth month, BigDecimal amount) {
        LocalDate entryDate = month.atEndOfMonth();
        assertPeriodOpen(entryDate);

        JournalEntry entry = entry(entryDate, ReferenceType.DEPRECIATION, assetId,
                "Depreciation - " + assetName + " - " + month, null, null);

        addLine(entry, require("5250"), amount, null, "Depreciation expense", "journalDepreciationExpense", null, null);
        addLine(entry, require("1550"), null, amount, "Accumulated depreciation", "journalAccumulatedDepreciation", null, null);
        journalEntryRepository.save(entry);
    }

    /**
     * Posts all disposal entries in one balanced JE.
     *
     * Gain:  Dr 1100, Dr 1550, Cr 5260, Cr 1500
     * Loss:  Dr 1100, Dr 1550, Dr 5260, Cr 1500
     * No proceeds (write-off): Dr 1550, Dr 5260, Cr 1500
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseFixedAssetDisposal(Long assetId) {
        FixedAsset asset = fixedAssetRepository.findById(assetId)
                .orElseThrow(() -> new IllegalStateException("Fixed asset not found: " + assetId));
        assertPeriodOpen(asset.getDisposalDate());

        BigDecimal accumulatedDepreciation = orZero(lineRepository.sumAccumulatedDepreciationForAsset(assetId));
        BigDecimal proceeds = orZero(asset.getDisposalProceeds());
        BigDecimal netBookValue = asset.getBasePurchaseCost().subtract(accumulatedDepreciation);
        BigDecimal gainOrLoss = proceeds.subtract(netBookValue); // positive = gain, negative = loss

        JournalEntry entry = entry(asset.getDisposalDate(), ReferenceType.FIXED_ASSET_DISPOSAL,
                assetId, "Disposal: " + asset.getName(), null, null);

        if (proceeds.signum() > 0) {
            addLine(entry, require("1100"), proceeds, null, "Cash received on disposal",
                    "journalDisposalCashReceived", null, null);
        }

        if (accumulatedDepreciation.signum() > 0) {
            addLine(entry, require("1550"), accumulatedDepreciation, null, "Clear accumulated depreciation",
                    "journalDisposalClearAccumDep", null, null);
        }

        if (gainOrLoss.signum() < 0) {
            // Loss: Dr 5260 Loss on Fixed Asset Sales
            addLine(entry, require("5260"), gainOrLoss.negate(), null, "Loss on disposal",
                    "journalDisposalLoss", null, null);
        }

        // Remove the asset at original cost
        addLine(entry, require("1500"), null, asset.getBasePurchaseCost(), "Remove fixed asset at original cost",
                "journalDisposalRemoveAssetCost", null, null);

        if (gainOrLoss.signum() > 0) {
            // Gain: Cr 5260 Gain on Fixed Asset Sales
            addLine(entry, require("5260"), null, gainOrLoss, "Gain on disposal",
                    "journalDisposalGain", null, null);
        }

        saveOriginalEntry(entry);
    }

    // ── Expenses ──────────────────────────────────────────────────────────────

    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseExpense(Long expenseId) {
        Expense expense = expenseRepository.findById(expenseId)
                .orElseThrow(() -> new IllegalStateException("Expense not found: " + expenseId));
        if (expense.getStatus() == Expense.ExpenseStatus.CANCELLED) return;

        assertPeriodOpen(expense.getExpenseDate() != null ? expense.getExpenseDate().toLocalDate() : LocalDate.now());

        BigDecimal amount = expense.getBaseAmount();
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) return;

        boolean foreign = isForeignCurrency(expense.getCurrencyMode(), expense.getCurrencyRate());
        BigDecimal rate = expense.getCurrencyRate();
        BigDecimal foreignAmt = toForeign(amount, rate, foreign);

        LocalDate date = expense.getExpenseDate() != null ? expense.getExpenseDate().toLocalDate() : LocalDate.now();

        // Resolve account from the expense_type, falling back to the category.
        // OWNER_WITHDRAWAL debits Drawing (3100), decoupling it from the P&L. Every other
        // type expenses normally to Operating Expenses (5200).
        String category = expense.getCategory() != null ? expense.getCategory() : "Other";
        String desc = "Expense — " + category + (expense.getNotes() != null ? ": " + expense.getNotes() : "");
        Expense.ExpenseType type = expense.getExpenseType() != null
                ? expense.getExpenseType()
                : Expense.ExpenseType.fromCategory(category);
        boolean isWithdrawal = (type == Expense.ExpenseType.OWNER_WITHDRAWAL);
        Account debitAccount = isWithdrawal ? require("3100") : require("5200");

        JournalEntry entry = entry(date, ReferenceType.EXPENSE, expenseId, desc,
                foreign ? expense.getCurrencyMode() : null, foreign ? rate : null);

        addLine(entry, debitAccount, amount, null, desc, foreignAmt);

        addLine(entry, require("1100"), null, amount, "Cash paid out", "journalCashPaidOut", null, foreignAmt);

        saveOriginalEntry(entry);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void reverseExpense(Long expenseId) {
        reverseJournalEntries(ReferenceType.EXPENSE, expenseId);
    }

    // ── Balance adjustments ───────────────────────────────────────────────────

    /**
     * Posts a client (AR) balance-adjustment entry against 1200 Accounts Receivable.
     *
     * <p>The counter-account is 5350 for FX_DIFFERENCE, 5400 for a write-off tied to a sale,
     * 1100 for a cash refund, and 3100 otherwise.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseBalanceAdjustment(Long adjustmentId) {
        ClientBalanceAdjustment adj = balanceAdjustmentRepository.findById(adjustmentId)
                .orElseThrow(() -> new IllegalStateException("Balance adjustment not found: " + adjustmentId));
        assertPeriodOpen(adj.getEffectiveDate());
        BigDecimal amount = adj.getAmount();
        Long clientId = adj.getClient().getId();
        String desc = adj.getNote() != null && !adj.getNote().isBlank()
                ? adj.getNote()
                : adj.getType().name().replace('_', ' ').toLowerCase();

        boolean foreign = isForeignCurrency(adj.getCurrencyMode(), adj.getCurrencyRate());
        BigDecimal rate = adj.getCurrencyRate();
        BigDecimal foreignAmt = toForeign(amount, rate, foreign);

        JournalEntry entry = entry(adj.getEffectiveDate(), ReferenceType.BALANCE_ADJUSTMENT, adjustmentId,
                "Balance adjustment #" + adjustmentId + " — " + adj.getType(),
                foreign ? adj.getCurrencyMode() : null, foreign ? rate : null);

        boolean isFx = adj.getType() == ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE;
        // FX_DIFFERENCE is routed first (realized FX 5350), then a write-off (bad-debt
        // expense 5400), then a cash refund (Cash 1100). Everything else offsets Owner's Drawing (3100).
        boolean isWriteOff = adj.getSaleId() != null;
        boolean isCashRefund = Boolean.TRUE.equals(adj.getCashRefund()) && !isFx && !isWriteOff;
        Account counterAccount = isFx ? require("5350")
                : isWriteOff ? require("5400")
                : isCashRefund ? require("1100")
                : require("3100");
        String counterDesc = isFx
                ? (adj.getDirection() == ClientBalanceAdjustment.Direction.DEBIT
                        ? "Realized FX gain on AR" : "Realized FX loss on AR")
                : isWriteOff
                        ? "Bad debt write-off"
                        : isCashRefund ? "Cash refund to client" : "Balance adjustment offset";
        String counterDescKey = isFx
                ? (adj.getDirection() == ClientBalanceAdjustment.Direction.DEBIT
                        ? "journalRealizedFxGainAr" : "journalRealizedFxLossAr")
                : isWriteOff ? "journalBadDebtWriteOff"
                : isCashRefund ? "journalCashRefundToClient" : "journalBalanceAdjustmentOffset";

        if (adj.getDirection() == ClientBalanceAdjustment.Direction.DEBIT) {
            // Debit increases what the client owes us
            addLine(entry, require("1200"), amount, null, desc, foreignAmt).setClientId(clientId);
            addLine(entry, counterAccount, null, amount, counterDesc, counterDescKey, null, foreignAmt);
        } else {
            // Credit reduces what the client owes us — Dr counter-account / Cr Accounts Receivable
            addLine(entry, counterAccount, amount, null, counterDesc, counterDescKey, null, foreignAmt);
            addLine(entry, require("1200"), null, amount, desc, foreignAmt).setClientId(clientId);
        }

        saveOriginalEntry(entry);
    }

    /**
     * Posts the journal entry for a supplier balance adjustment.
     *
     * Direction mapping:
     *   DEBIT  — reduces what we owe the supplier: Dr AP 2100 / Cr counter-account.
     *   CREDIT — increases what we owe the supplier: Dr counter-account / Cr AP 2100.
     *
     * The counter-account is 5350 for FX_DIFFERENCE, 4900 for a write-off tied to a purchase,
     * Cash 1100 for a cash refund, and 3100 otherwise.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseSupplierBalanceAdjustment(Long adjustmentId) {
        SupplierBalanceAdjustment adj = supplierBalanceAdjustmentRepository.findById(adjustmentId)
                .orElseThrow(() -> new IllegalStateException(
                        "Supplier balance adjustment not found: " + adjustmentId));
        assertPeriodOpen(adj.getEffectiveDate());

        BigDecimal amount     = adj.getAmount();
        Long supplierId       = adj.getSupplier().getId();
        String desc           = adj.getNote() != null && !adj.getNote().isBlank()
                                ? adj.getNote()
                                : adj.getType().name().replace('_', ' ').toLowerCase();

        boolean foreign  = isForeignCurrency(adj.getCurrencyMode(), adj.getCurrencyRate());
        BigDecimal rate  = adj.getCurrencyRate();
        BigDecimal foreignAmt = toForeign(amount, rate, foreign);

        JournalEntry entry = entry(adj.getEffectiveDate(), ReferenceType.SUPPLIER_BALANCE_ADJUSTMENT,
                adjustmentId, "Supplier balance adjustment #" + adjustmentId + " — " + adj.getType(),
                foreign ? adj.getCurrencyMode() : null, foreign ? rate : null);

        boolean isFx = adj.getType() == SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE;
        boolean isWriteOff = adj.getPurchaseId() != null;
        boolean isCashRefund = Boolean.TRUE.equals(adj.getCashRefund()) && !isFx && !isWriteOff;
        // A supplier write-off recognizes a gain (account 4900): we owe the supplier less.
        // Client write-offs post via journaliseBalanceAdjustment to bad-debt expense 5400.
        Account counterAccount = isFx ? require("5350")
                : isWriteOff ? require("4900")
                : isCashRefund ? require("1100")
                : require("3100");
        String counterDesc = isFx
                ? (adj.getDirection() == SupplierBalanceAdjustment.Direction.DEBIT
                        ? "Realized FX gain on AP" : "Realized FX loss on AP")
                : isWriteOff
                        ? "Gain on supplier debt forgiveness"
                        : isCashRefund ? "Cash refund from supplier" : "Balance adjustment offset";
        String counterDescKey = isFx
                ? (adj.getDirection() == SupplierBalanceAdjustment.Direction.DEBIT
                        ? "journalRealizedFxGainAp" : "journalRealizedFxLossAp")
                : isWriteOff ? "journalGainOnDebtForgiveness"
                : isCashRefund ? "journalCashRefundFromSupplier" : "journalBalanceAdjustmentOffset";

        if (adj.getDirection() == SupplierBalanceAdjustment.Direction.DEBIT) {
            // Debit reduces what we owe the supplier — Dr AP 2100 / Cr counter-account
            addLine(entry, require("2100"), amount, null, desc, foreignAmt)
                    .setSupplierId(supplierId);
            addLine(entry, counterAccount, null, amount,
                    counterDesc, counterDescKey, null, foreignAmt);
        } else {
            // CREDIT increases what we owe the supplier — Dr counter-account / Cr AP 2100
            addLine(entry, counterAccount, amount, null,
                    counterDesc, counterDescKey, null, foreignAmt);
            addLine(entry, require("2100"), null, amount, desc, foreignAmt)
                    .setSupplierId(supplierId);
        }

        saveOriginalEntry(entry);
    }

    // ── Currency exchange ─────────────────────────────────────────────────────

    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseCurrencyExchange(Long exchangeId) {
        CurrencyExchange ex = currencyExchangeRepository.findById(exchangeId)
                .orElseThrow(() -> new IllegalStateException("Currency exchange not found: " + exchangeId));

        assertPeriodOpen(ex.getEffectiveDate());

        String base = clientFeatures.getBaseCurrency();
        BigDecimal fromBase = CurrencyConverter.displayToBase(
                ex.getFromAmount(), base, ex.getFromCurrency(), ex.getFromRate());
        BigDecimal toBase = CurrencyConverter.displayToBase(
                ex.getToAmount(), base, ex.getToCurrency(), ex.getToRate());

        // gainLoss > 0 → realized gain, < 0 → loss, == 0 → parity
        BigDecimal gainLoss = toBase.subtract(fromBase);

        boolean toForeign  = !ex.getToCurrency().equalsIgnoreCase(base);
        boolean fromForeign = !ex.getFromCurrency().equalsIgnoreCase(base);
        // Tag the entry with the receiving foreign currency, else the giving one.
        String entryForeignCcy = (toForeign ? ex.getToCurrency() : (fromForeign ? ex.getFromCurrency() : null));
        BigDecimal entryRate   = (toForeign ? ex.getToRate() : (fromForeign ? ex.getFromRate() : null));

        String desc = "Currency exchange #" + exchangeId
                + " — " + ex.getFromCurrency() + " to " + ex.getToCurrency()
                + (ex.getNote() != null && !ex.getNote().isBlank() ? ": " + ex.getNote() : "");

        JournalEntry entry = entry(ex.getEffectiveDate(), ReferenceType.CURRENCY_EXCHANGE,
                exchangeId, desc, entryForeignCcy, entryRate);

        // Debit the receiving cash bucket — value received in base currency
        addLine(entry, require("1100"), toBase, null,
                "Cash received — " + ex.getToCurrency(),
                "journalCurrencyExchangeCashReceived", ex.getToCurrency(),
                toForeign ? ex.getToAmount() : null);

        // Credit the giving cash bucket — value given in base currency
        addLine(entry, require("1100"), null, fromBase,
                "Cash given — " + ex.getFromCurrency(),
                "journalCurrencyExchangeCashGiven", ex.getFromCurrency(),
                fromForeign ? ex.getFromAmount() : null);

        // Settle realized gain / loss on the exchange
        BigDecimal epsilon = new BigDecimal("0.0001");
        if (gainLoss.abs().compareTo(epsilon) > 0) {
            if (gainLoss.signum() > 0) {
                // Gain: Cr 5350
                addLine(entry, require("5350"), null, gainLoss,
                        "Realized FX gain on currency exchange", "journalRealizedFxGainExchange", null, null);
            } else {
                // Loss: Dr 5350
                addLine(entry, require("5350"), gainLoss.negate(), null,
                        "Realized FX loss on currency exchange", "journalRealizedFxLossExchange", null, null);
            }
        }
        saveOriginalEntry(entry);
    }

    // ── Stock adjustments ─────────────────────────────────────────────────────

    /**
     * Posts the accounting entry for a StockAdjustment.
     *
     * - OPENING_STOCK: Dr 1300 Inventory / Cr 3100 Owner's Equity (opening position — not a business loss)
     * - OPENING_STOCK_CORRECTION (quantityChange < 0): Dr 3100 Owner's Equity / Cr 1300 Inventory
     * - OPENING_STOCK_CORRECTION (quantityChange >= 0): Dr 1300 Inventory / Cr 3100 Owner's Equity
     * - MONTHLY_RECONCILIATION (quantityChange < 0): Dr 5600 Inventory Shortage / Cr 1300 Inventory
     * - MONTHLY_RECONCILIATION (quantityChange >= 0): Dr 1300 Inventory / Cr 5600 Inventory Shortage
     * - OWNER_WITHDRAWAL: Dr 3150 Shareholder Contributions / Cr 1300 Inventory
     *
     * Every other reason (DAMAGED, EXPIRED, THEFT, etc.) posts against 5500 Inventory
     * Adjustments: Dr 5500 / Cr 1300 for a decrease, Dr 1300 / Cr 5500 for an increase.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseStockAdjustment(Long adjustmentId) {
        StockAdjustment adj = stockAdjustmentRepository.findById(adjustmentId)
                .orElseThrow(() -> new IllegalStateException("StockAdjustment not found: " + adjustmentId));

        assertPeriodOpen(adj.getCreatedAt() != null ? adj.getCreatedAt().toLocalDate() : LocalDate.now());

        BigDecimal unitCostBase = adj.getUnitCostBase();
        if (unitCostBase == null || unitCostBase.compareTo(BigDecimal.ZERO) == 0) return;

        BigDecimal qty = adj.getQuantityChange();
        BigDecimal value = qty.abs().multiply(unitCostBase);
        if (value.compareTo(BigDecimal.ZERO) == 0) return;

        boolean foreign = isForeignCurrency(adj.getPricingCurrency(), adj.getCurrencyRate());
        BigDecimal rate = adj.getCurrencyRate();
        BigDecimal foreignValue = toForeign(value, rate, foreign);
        LocalDate date = adj.getCreatedAt() != null ? adj.getCreatedAt().toLocalDate() : LocalDate.now();
        String desc = adj.getReason() + (adj.getNote() != null ? " — " + adj.getNote() : "");

        JournalEntry entry = entry(date, ReferenceType.STOCK_ADJUSTMENT, adjustmentId, desc,
                foreign ? adj.getPricingCurrency() : null, foreign ? rate : null);

        if (adj.getReason() == AdjustmentReason.OPENING_STOCK) {
            // Opening inventory position: Dr 1300 / Cr Owner's Equity 3100
            addLine(entry, require("1300"), value, null, "Opening stock" + (adj.getNote() != null ? " — " + adj.getNote() : ""), foreignValue);
            addLine(entry, require("3100"), null, value, "Opening balance equity", "journalOpeningBalanceEquity", null, foreignValue);
        } else if (adj.getReason() == AdjustmentReason.OPENING_STOCK_CORRECTION) {
            // Correction to a prior opening stock entry
            if (qty.signum() < 0) {
                // Over-stated: Dr Equity / Cr Inventory
                addLine(entry, require("3100"), value, null, "Opening stock correction", "journalOpeningStockCorrection", null, foreignValue);
                addLine(entry, require("1300"), null, value, "Inventory reduced", "journalInventoryReduced", null, foreignValue);
            } else {
                // Under-stated: Dr Inventory / Cr Equity
                addLine(entry, require("1300"), value, null, "Opening stock correction", "journalOpeningStockCorrection", null, foreignValue);
                addLine(entry, require("3100"), null, value, "Opening balance equity", "journalOpeningBalanceEquity", null, foreignValue);
            }
        } else if (adj.getReason() == AdjustmentReason.MONTHLY_RECONCILIATION) {
            if (qty.signum() < 0) {
                // Shortage: Dr 5600 Inventory Losses / Cr 1300
                addLine(entry, require("5600"), value, null, "Stocktake shortage" + (adj.getNote() != null ? " — " + adj.getNote() : ""), foreignValue);
                addLine(entry, require("1300"), null, value, "Inventory reduced", "journalInventoryReduced", null, foreignValue);
            } else {
                // Surplus: Dr 1300 / Cr 5600 (discrepancy offset)
                addLine(entry, require("1300"), value, null, "Stocktake surplus" + (adj.getNote() != null ? " — " + adj.getNote() : ""), foreignValue);
                addLine(entry, require("5600"), null, value, "Inventory discrepancy offset", "journalInventoryDiscrepancyOffset", null, foreignValue);
            }
        } else if (adj.getReason() == AdjustmentReason.OWNER_WITHDRAWAL) {
            // Goods taken for personal use — Dr 3150 Shareholder Contributions /
            // Cr 1300 Inventory. The debit leg is shareholder-tagged.
            boolean goodsHasNote = adj.getNote() != null && !adj.getNote().isBlank();
            addLine(entry, require("3150"), value, null,
                    goodsHasNote ? adj.getNote() : "Owner withdrawal of goods",
                    goodsHasNote ? null : "journalOwnerGoodsWithdrawal", null, foreignValue)
                    .setShareholderId(adj.getShareholderId());
            addLine(entry, require("1300"), null, value, "Inventory reduced", "journalInventoryReduced", null, foreignValue);
        } else if (qty.signum() < 0) {
            // Ordinary business reason (DAMAGED, EXPIRED, THEFT, etc.): Dr 5500 / Cr Inventory.
            addLine(entry, require("5500"), value, null, "Inventory loss — " + adj.getReason(),
                    "journalInventoryLossReason", adj.getReason().name(), foreignValue);
            addLine(entry, require("1300"), null, value, "Inventory reduced", "journalInventoryReduced", null, foreignValue);
        } else {
            // Ordinary business reason over-count — Dr Inventory / Cr 5500 Inventory Adjustments.
            addLine(entry, require("1300"), value, null, "Inventory gain — " + adj.getReason(),
                    "journalInventoryGainReason", adj.getReason().name(), foreignValue);
            addLine(entry, require("5500"), null, value, "Inventory adjustment credit",
                    "journalInventoryAdjustmentCredit", null, foreignValue);
        }

        saveOriginalEntry(entry);
    }

    // ── Manufacturing ───────────────────────────────────────────────────────

    /**
     * Dr 1300 finished goods / Cr 1300 raw materials — internal raw material to
     * finished good conversion, valued at the order's unit cost times the quantity produced.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseManufacturingOrder(Long manufacturingOrderId) {
        ManufacturingOrder order = manufacturingOrderRepository.findById(manufacturingOrderId)
                .orElseThrow(() -> new IllegalStateException("ManufacturingOrder not found: " + manufacturingOrderId));
        Product product = order.getProduct();
        BigDecimal unitCost = order.getUnitCost();
        if (product == null || unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) return;
        BigDecimal value = unitCost.multiply(order.getQuantityProduced()).setScale(4, RoundingMode.HALF_UP);
        if (value.compareTo(BigDecimal.ZERO) == 0) return;
        LocalDate date = order.getProductionDate() != null ? order.getProductionDate() : LocalDate.now();
        assertPeriodOpen(date);

        JournalEntry entry = entry(date, ReferenceType.MANUFACTURING_ORDER, manufacturingOrderId,
                "Manufacturing #" + manufacturingOrderId + " — " + product.getName(), null, null);
        addLine(entry, require("1300"), value, null,
                "Finished goods produced — " + product.getName(),
                "journalManufacturingFinishedGoods", product.getName(), null);
        addLine(entry, require("1300"), null, value,
                "Raw materials consumed", "journalManufacturingMaterialsConsumed", null, null);
        saveOriginalEntry(entry);
    }

    /**
     * Per-batch cost formula: sum of (requiredQty * ingredientCostPrice)
     * across all recipe-row ingredients, divided by yield, multiplied by
     * quantityProduced.
     */
    public BigDecimal calculateManufacturingBatchCost(Product finishedGood, BigDecimal quantityProduced) {
        BigDecimal yield = finishedGood.getRecipeYield() != null && finishedGood.getRecipeYield().compareTo(BigDecimal.ZERO) > 0
                ? finishedGood.getRecipeYield() : BigDecimal.ONE;
        BigDecimal total = BigDecimal.ZERO;
        for (ProductIngredient row : finishedGood.getIngredients()) {
            Product material = row.getIngredient();
            if (material == null) continue;
            BigDecimal consumedQty = row.getQuantity().multiply(quantityProduced)
                    .divide(yield, 6, RoundingMode.HALF_UP);
            BigDecimal materialCostBase = CurrencyConverter.displayToBase(
                    material.getCostPrice(),
                    clientFeatures.getBaseCurrency(),
                    material.getPricingCurrency(),
                    null);
            total = total.add(consumedQty.multiply(materialCostBase));
        }
        return total.setScale(6, RoundingMode.HALF_UP);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void reverseStockAdjustment(Long adjustmentId) {
        reverseJournalEntries(ReferenceType.STOCK_ADJUSTMENT, adjustmentId);
    }

    /**
     * Records the inventory-value delta caused by a product cost-price change.
     *
     * Cost-price-up:   Dr 1300 Inventory / Cr 1400 Cost Adjustments
     * Cost-price-down: Dr 1400 Cost Adjustments / Cr 1300 Inventory
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void journaliseCostAdjustment(CostAdjustmentPostedEvent event) {
        BigDecimal adjustmentBase = event.getAdjustmentBase();
        if (adjustmentBase == null || adjustmentBase.compareTo(BigDecimal.ZERO) == 0) return;

        assertPeriodOpen(LocalDate.now());

        boolean up = adjustmentBase.signum() > 0;
        BigDecimal amt = adjustmentBase.abs();

        boolean foreign = isForeignCurrency(event.getPricingCurrency(), event.getCurrencyRate());
        BigDecimal foreignAmt = toForeign(amt, event.getCurrencyRate(), foreign);
        String noteFragment = event.getNote() != null && !event.getNote().isBlank()
                ? " — " + event.getNote() : "";

        JournalEntry entry = entry(LocalDate.now(), ReferenceType.COST_ADJUSTMENT,
                event.getProductId(),
                "Cost revaluation — Product #" + event.getProductId() + noteFragment,
                foreign ? event.getPricingCurrency() : null,
                foreign ? event.getCurrencyRate() : null);

        if (up) {
            addLine(entry, require("1300"), amt, null,
                    "Inventory value increased by cost revaluation", "journalInventoryValueIncreased", null, foreignAmt);
            addLine(entry, require("1400"), null, amt,
                    "Cost revaluation offset", "journalCostRevaluationOffset", null, foreignAmt);
        } else {
            addLine(entry, require("1400"), amt, null,
                    "Cost revaluation offset", "journalCostRevaluationOffset", null, foreignAmt);
            addLine(entry, require("1300"), null, amt,
                    "Inventory value decreased by cost revaluation", "journalInventoryValueDecreased", null, foreignAmt);
        }

        journalEntryRepository.save(entry);
    }

    // ── FX revaluation ────────────────────────────────────────────────────────

    @Transactional
    public FxRevaluationDto performFxRevaluation(String currency, BigDecimal newRate, LocalDate asOf) {
        assertPeriodOpen(asOf);
        // AR side — 1200 assets: debit balance is positive, credit balance is negative
        BigDecimal arNetForeign    = orZero(lineRepository.findNetForeignBalance("1200", currency));
        BigDecimal arCurrentBase   = orZero(lineRepository.findNetBaseBalance("1200", currency));
        BigDecimal arNewBase       = arNetForeign.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : foreignToBase(arNetForeign, newRate);
        BigDecimal arAdjustment    = arNewBase.subtract(arCurrentBase); // positive = gain, negative = loss

        // AP side — 2100 liabilities: raw balance is credit-normal (negative for owed amounts).
        // Negate so we reason in positive "amount owed" terms.
        BigDecimal apNetForeignRaw  = orZero(lineRepository.findNetForeignBalance("2100", currency));
        BigDecimal apCurrentBaseRaw = orZero(lineRepository.findNetBaseBalance("2100", currency));
        BigDecimal apNetForeign     = apNetForeignRaw.negate();
        BigDecimal apCurrentBase    = apCurrentBaseRaw.negate();
        BigDecimal apNewBase        = apNetForeign.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : foreignToBase(apNetForeign, newRate);
        // Positive apAdjustment = liability dropped in base = gain.
        BigDecimal apAdjustment    = apCurrentBase.subtract(apNewBase);

        BigDecimal netGainLoss = arAdjustment.add(apAdjustment);

        Long entryId = null;
        if (arAdjustment.compareTo(BigDecimal.ZERO) != 0 || apAdjustment.compareTo(BigDecimal.ZERO) != 0) {
            JournalEntry entry = entry(asOf, ReferenceType.FX_REVALUATION, null,
                    "FX Revaluation " + currency + " @ " + newRate + " as of " + asOf,
                    currency, newRate);

            // AR leg: gain→credit 5300, loss→debit 5300
            if (arAdjustment.compareTo(BigDecimal.ZERO) > 0) {
                // Gain: Dr 1200 AR / Cr 5300 Unrealized FX Gain/Loss
                addLine(entry, require("1200"), arAdjustment, null, "FX gain on AR", "journalFxGainAr", null, null);
                addLine(entry, require("5300"), null, arAdjustment, "Unrealized FX gain", "journalUnrealizedFxGain", null, null);
            } else if (arAdjustment.compareTo(BigDecimal.ZERO) < 0) {
                // Loss: Dr 5300 Unrealized FX Gain/Loss / Cr 1200 AR
                BigDecimal loss = arAdjustment.negate();
                addLine(entry, require("5300"), loss, null, "Unrealized FX loss on AR", "journalUnrealizedFxLossAr", null, null);
                addLine(entry, require("1200"), null, loss, "FX loss on AR", "journalFxLossAr", null, null);
            }

            // AP leg: gain→credit 5300, loss→debit 5300
            // Positive apAdjustment means the liability shrank in base terms → gain.
            if (apAdjustment.compareTo(BigDecimal.ZERO) > 0) {
                // Gain (liability decreased): Dr 2100 AP / Cr 5300 Unrealized FX Gain/Loss
                addLine(entry, require("2100"), apAdjustment, null, "FX gain on AP", "journalFxGainAp", null, null);
                addLine(entry, require("5300"), null, apAdjustment, "Unrealized FX gain", "journalUnrealizedFxGain", null, null);
            } else if (apAdjustment.compareTo(BigDecimal.ZERO) < 0) {
                // Loss (liability increased): Dr 5300 Unrealized FX Gain/Loss / Cr 2100 AP
                BigDecimal loss = apAdjustment.negate();
                addLine(entry, require("5300"), loss, null, "Unrealized FX loss on AP", "journalUnrealizedFxLossAp", null, null);
                addLine(entry, require("2100"), null, loss, "FX loss on AP", "journalFxLossAp", null, null);
            }

            entryId = journalEntryRepository.save(entry).getId();
        }

        return new FxRevaluationDto(asOf, currency, newRate,
                arNetForeign, arCurrentBase, arNewBase, arAdjustment,
                apNetForeign, apCurrentBase, apNewBase, apAdjustment,
                netGainLoss, entryId);
    }

    // ── Period Close ──────────────────────────────────────────────────────────

    /**
     * Shared computation for {@link #previewPeriodClose} and {@link #performPeriodClose} —
     * loads the fiscal year's balances (excluding closing entries) and classifies them into
     * the net-income figure and per-account close lines both callers need identically.
     */
    private PeriodCloseCalculation computePeriodCloseCalculation(int fiscalYear) {
        LocalDate from = LocalDate.of(fiscalYear, 1, 1);
        LocalDate to   = LocalDate.of(fiscalYear, 12, 31);

        List<AccountBalanceSummary> rows = lineRepository.getBalancesBetweenExcludingClose(from, to);

        BigDecimal totalRevenueClosed  = BigDecimal.ZERO;
        BigDecimal totalExpensesClosed = BigDecimal.ZERO;
        BigDecimal netIncome           = BigDecimal.ZERO;
        List<AccountCloseLine> lines   = new ArrayList<>();

        for (AccountBalanceSummary row : rows) {
            BigDecimal dr = orZero(row.getTotalDebit());
            BigDecimal cr = orZero(row.getTotalCredit());

            if (row.getType() == AccountType.REVENUE) {
                BigDecimal net = cr.subtract(dr);
                if (net.compareTo(BigDecimal.ZERO) > 0) {
                    lines.add(new AccountCloseLine(row.getCode(), row.getNameEn(), row.getType(), net, false));
                    totalRevenueClosed = totalRevenueClosed.add(net);
                    netIncome = netIncome.add(net);
                }
            } else if (row.getType() == AccountType.CONTRA_REVENUE) {
                // Contra revenue carries a DEBIT balance; it is closed as a CREDIT of dr - cr.
                BigDecimal net = dr.subtract(cr); // positive for DEBIT-balance contra revenue
                if (net.compareTo(BigDecimal.ZERO) > 0) {
                    lines.add(new AccountCloseLine(row.getCode(), row.getNameEn(), row.getType(), net, true));
                    totalRevenueClosed = totalRevenueClosed.subtract(net);
                    netIncome = netIncome.subtract(net); // contra revenue reduces net income
                }
            } else if (row.getType() == AccountType.EXPENSE) {
                // Any non-zero expense balance is closed, including a credit balance (net < 0).
                BigDecimal net = dr.subtract(cr);
                if (net.signum() != 0) {
                    lines.add(new AccountCloseLine(row.getCode(), row.getNameEn(), row.getType(),
                            net.abs(), net.signum() > 0));
                    totalExpensesClosed = totalExpensesClosed.add(net);
                    netIncome = netIncome.subtract(net); // signed: debit-balance expense
                    // reduces net income, credit-balance expense adds to it
                }
            }
        }
        return new PeriodCloseCalculation(netIncome, totalRevenueClosed, totalExpensesClosed, lines);
    }

    /** Single-account close line — see {@link PeriodCloseCalculation}. */
    private record AccountCloseLine(
            String accountCode, String accountName, AccountType accountType,
            BigDecimal balance, boolean isDebitBalance) {}
    /** Shared result of the fiscal-year balance scan — see {@link #computePeriodCloseCalculation}. */
    private record PeriodCloseCalculation(BigDecimal netIncome, BigDecimal totalRevenueClosed,
            BigDecimal totalExpensesClosed, List<AccountCloseLine> lines) {}

    /** Splits the year's net income/loss across active shareholders by their ownership percentage
     *  as of {@code asOf}. Every share but the last is computed as netIncome * percentage/100
     *  (4dp), and the last absorbs the rounding remainder (netIncome - sum(shares so far)), so the
     *  shares always sum to netIncome. */
    private List<PeriodClosePreviewDto.ShareholderShare> computeShareholderShares(
            BigDecimal netIncome, LocalDate asOf) {
        List<Shareholder> active = shareholderRepository.findAllByActiveTrueOrderByName();
        List<PeriodClosePreviewDto.ShareholderShare> result = new ArrayList<>();
        if (netIncome.compareTo(BigDecimal.ZERO) == 0 || active.isEmpty()) {
            return result;
        }
        // Each shareholder's historical ownership percentage as of the close date;
        // a shareholder without a covering period counts as 0.
        Map<Long, BigDecimal> percentages = new LinkedHashMap<>();
        BigDecimal activeSum = BigDecimal.ZERO;
        for (Shareholder sh : active) {
            BigDecimal pct = shareholderOwnershipPeriodRepository
                    .findAsOf(sh.getId(), asOf)
                    .map(ShareholderOwnershipPeriod::getOwnershipPercentage)
                    .orElse(BigDecimal.ZERO);
            percentages.put(sh.getId(), pct);
            activeSum = activeSum.add(pct);
        }
        // Active shareholders' percentages must total exactly 100; otherwise refuse the split
        // rather than allocate net income to a wrong split.
        if (activeSum.compareTo(java.math.BigDecimal.valueOf(100)) != 0) {
            throw new IllegalStateException("Active shareholders' ownership percentages as of "
                    + asOf + " sum to " + activeSum + ", not 100 — refusing to split Period Close net "
                    + "income/loss until the roster is corrected.");
        }
        BigDecimal allocated = BigDecimal.ZERO;
        for (int i = 0; i < active.size(); i++) {
            Shareholder sh = active.get(i);
            BigDecimal pct = percentages.get(sh.getId());
            final BigDecimal share;
            if (i == active.size() - 1) {
                share = netIncome.subtract(allocated);
            } else {
                share = netIncome.multiply(pct)
                        .divide(java.math.BigDecimal.valueOf(100), 4, java.math.RoundingMode.HALF_UP);
                allocated = allocated.add(share);
            }
            result.add(new PeriodClosePreviewDto.ShareholderShare(sh.getId(), sh.getName(), pct, share));
        }
        return result;
    }

    /** Shared already-closed / year-completeness guard for period close. */
    private void guardClosableYear(int fiscalYear) {
        if (periodCloseRepository.existsByFiscalYear(fiscalYear)) {
            throw new IllegalStateException("Fiscal year " + fiscalYear + " has already been closed");
        }
        // Only a year strictly before the current one is complete and can be closed.
        int currentYear = LocalDate.now().getYear();
        if (fiscalYear >= currentYear) {
            throw new IllegalStateException("Cannot close fiscal year " + fiscalYear
                    + " — only years strictly before the current year (" + currentYear + ") can be closed.");
        }
    }

    /** Read-only preview of what {@link #performPeriodClose} would do, without posting anything —
     *  same shared calculation as the real close. See {@link PeriodClosePreviewDto}. */
    public PeriodClosePreviewDto previewPeriodClose(int fiscalYear) {
        guardClosableYear(fiscalYear);
        PeriodCloseCalculation calc = computePeriodCloseCalculation(fiscalYear);
        List<PeriodClosePreviewDto.AccountLine> accountLines = calc.lines().stream()
                .map(l -> new PeriodClosePreviewDto.AccountLine(
                        l.accountCode(), l.accountName(), l.accountType().name(),
                        l.balance(), l.isDebitBalance() ? "DEBIT" : "CREDIT"))
                .toList();
        List<PeriodClosePreviewDto.ShareholderShare> shares = computeShareholderShares(
                calc.netIncome(), LocalDate.of(fiscalYear, 12, 31));
        return new PeriodClosePreviewDto(fiscalYear, calc.netIncome(), accountLines, shares);
    }

    @Transactional
    public PeriodCloseDto performPeriodClose(int fiscalYear) {
        guardClosableYear(fiscalYear);

        LocalDate to = LocalDate.of(fiscalYear, 12, 31);

        // Shared calculation — see computePeriodCloseCalculation. Identical source data to
        // previewPeriodClose.
        PeriodCloseCalculation calc = computePeriodCloseCalculation(fiscalYear);

        JournalEntry closing = entry(to, ReferenceType.PERIOD_CLOSE, (long) fiscalYear,
                "Period Close — Fiscal Year " + fiscalYear, null, null);

        for (AccountCloseLine line : calc.lines()) {
            Account a = require(line.accountCode());
            if (line.accountType() == AccountType.REVENUE) {
                addLine(closing, a, line.balance(), null, "Close revenue: " + line.accountName(), "journalCloseRevenue", null, null);
            } else if (line.accountType() == AccountType.CONTRA_REVENUE) {
                // DEBIT-balance contra revenue → close with a CREDIT entry of dr - cr.
                addLine(closing, a, null, line.balance(), "Close contra-revenue: " + line.accountName(), "journalCloseContraRevenue", null, null);
            } else if (line.accountType() == AccountType.EXPENSE) {
                if (line.isDebitBalance()) {
                    // Normal case (net debit > 0): credit the expense to zero it.
                    addLine(closing, a, null, line.balance(), "Close expense: " + line.accountName(), "journalCloseExpense", null, null);
                } else {
                    // Net credit balance: debit it by the net to zero it.
                    addLine(closing, a, line.balance(), null, "Close expense: " + line.accountName(), "journalCloseExpense", null, null);
                }
            }
        }

        BigDecimal netIncome = calc.netIncome();

        List<PeriodClosePreviewDto.ShareholderShare> shares = computeShareholderShares(
                netIncome, LocalDate.of(fiscalYear, 12, 31));

        if (!shares.isEmpty()) {
            // Post each shareholder's share to Retained Earnings, tagged with the holder.
            Account retainedEarnings = require("3200");
            for (PeriodClosePreviewDto.ShareholderShare share : shares) {
                BigDecimal amount = share.shareAmount();
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    addLine(closing, retainedEarnings, null, amount, "Net income share — FY " + fiscalYear + " — " + share.name(), "journalNetIncomeShareForYear", String.valueOf(fiscalYear), null)
                            .setShareholderId(share.shareholderId());
                } else if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    addLine(closing, retainedEarnings, amount.negate(), null, "Net loss share — FY " + fiscalYear + " — " + share.name(), "journalNetLossShareForYear", String.valueOf(fiscalYear), null)
                            .setShareholderId(share.shareholderId());
                }
            }
        } else if (netIncome.compareTo(BigDecimal.ZERO) > 0) {
            // No shares — single collective line.
            addLine(closing, require("3200"), null, netIncome, "Net income — FY " + fiscalYear, "journalNetIncomeForYear", String.valueOf(fiscalYear), null);
        } else if (netIncome.compareTo(BigDecimal.ZERO) < 0) {
            addLine(closing, require("3200"), netIncome.negate(), null, "Net loss — FY " + fiscalYear, "journalNetLossForYear", String.valueOf(fiscalYear), null);
        }

        JournalEntry saved = journalEntryRepository.save(closing);

        PeriodClose record = new PeriodClose();
        record.setFiscalYear(fiscalYear);
        record.setClosedAt(to);
        record.setNetIncomeTransferred(netIncome);
        record.setClosingEntry(saved);
        periodCloseRepository.save(record);

        return new PeriodCloseDto(fiscalYear, to, calc.totalRevenueClosed(), calc.totalExpensesClosed(), netIncome, saved.getId());
    }

    // ── Bad debt write-offs ───────────────────────────────────────────────────

    /**
     * Journalises the accounting gap left when clients are deleted before their AR is settled:
     * the GL 1200 balance exceeds the operational client receivables sum.
     *
     * <p>The fix posts:
     * <pre>
     *   Dr 5400  Bad Debt Expense         gap
     *   Cr 1200  Accounts Receivable      gap
     * </pre>
     *
     * <p>Net effect: 1200 reduces to match the operational sum; net income decreases by the
     * written-off amount.
     *
     * @throws IllegalStateException if the gap is not greater than 0.01
     */
    @Transactional
    public BadDebtWriteOffDto performBadDebtWriteOff() {
        // Compute current gap: AR (1200 net balance) vs. operational client sum.
        BigDecimal journalAR = orZero(lineRepository.getNetBalance("1200"));
        BigDecimal operationalAR = orZero(clientRepository.sumNetReceivables());
        BigDecimal gap = journalAR.subtract(operationalAR);

        if (gap.compareTo(MoneyTolerance.UNCHANGED_EPSILON) <= 0) {
            throw new IllegalStateException(
                    "No deleted-client AR gap to write off (gap = " + gap.toPlainString() + ")");
        }

        LocalDate today = LocalDate.now();
        JournalEntry entry = entry(
                today,
                ReferenceType.BAD_DEBT_WRITE_OFF,
                null,
                "Bad debt write-off — deleted client outstanding AR",
                null, null);

        // Dr Bad Debt Expense (5400)
        addLine(entry, require("5400"), gap, null,
                "Bad debt expense — deleted clients", "journalBadDebtExpense", null, null);
        // Cr Accounts Receivable (1200)
        addLine(entry, require("1200"), null, gap,
                "Write-off of deleted-client AR", "journalBadDebtWriteOffAr", null, null);

        Long entryId = journalEntryRepository.save(entry).getId();
        return new BadDebtWriteOffDto(today, gap, entryId);
    }

    // ── Consignment settlement ────────────────────────────────────────────────

    /**
     * Posts the settlement-recognition entry of a consignment settlement.
     *
     * <p>{@code deducted = commission + expenses}. Zero legs are skipped:
     * <pre>
     *   Dr 2200  Consignment Payable         deducted
     *   Cr 4300  Commission Income           commission   (if > 0)
     *   Cr 5200  Operating Expenses          expenses     (if > 0)
     * </pre>
     *
     * <p>Returns the posted JE's id, or null if every movement was zero (no entry posted).
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public Long journaliseConsignmentSettlement(Long settlementId, LocalDate settlementDate,
                                                BigDecimal commissionAmount, BigDecimal expensesAmount,
                                                Long supplierId) {
        assertPeriodOpen(settlementDate != null ? settlementDate : LocalDate.now());
        BigDecimal deducted = (commissionAmount != null ? commissionAmount : BigDecimal.ZERO)
                .add(expensesAmount != null ? expensesAmount : BigDecimal.ZERO);
        if (deducted.compareTo(BigDecimal.ZERO) == 0) return null;

        JournalEntry entry = entry(settlementDate != null ? settlementDate : LocalDate.now(),
                ReferenceType.CONSIGNMENT_SETTLEMENT, settlementId,
                "Consignment settlement #" + settlementId, null, null);

        addLine(entry, require("2200"), deducted, null, "Consignment payable — settlement",
                "journalConsignmentPayableSettled", null, null)
                .setSupplierId(supplierId);
        if (commissionAmount != null && commissionAmount.signum() > 0) {
            addLine(entry, require("4300"), null, commissionAmount, "Consignment commission revenue",
                    "journalConsignmentCommissionRevenue", null, null);
        }
        if (expensesAmount != null && expensesAmount.signum() > 0) {
            // Credits 5200 — expenses recovered from the supplier.
            addLine(entry, require("5200"), null, expensesAmount, "Expense recovered from supplier",
                    "journalConsignmentExpenseRecovered", null, null);
        }

        return journalEntryRepository.save(entry).getId();
    }

    // ── COGS and consignment helpers ──────────────────────────────────────────

    /**
     * Computes the total cost of goods sold for all sale items for which a cost was recorded.
     * Uses only items where costPerItem > 0; items without a recorded cost are silently skipped.
     */
    private BigDecimal computeTotalCogs(Sale sale) {
        List<SaleItem> items = sale.getSaleItems();
        if (items == null || items.isEmpty()) return BigDecimal.ZERO;
        return items.stream()
                .filter(i -> i.getCostPerItem() != null && i.getCostPerItem().compareTo(BigDecimal.ZERO) > 0)
                .map(SaleItem::getTotalCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sum of {@code totalPrice} for lines tied to a consignment lot — the portion of the sale
     * whose revenue belongs to the supplier, not to us.
     * Returns {@code ZERO} for a sale without items.
     */
    private BigDecimal computeConsignmentGrossShare(Sale sale) {
        List<SaleItem> items = sale.getSaleItems();
        if (items == null || items.isEmpty()) return BigDecimal.ZERO;
        return items.stream()
                .filter(i -> i.getConsignmentLotItem() != null)
                .map(SaleItem::getTotalPrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Adds the two COGS lines for a sale (or a sale return) to an existing journal entry.
     * Per-line cost is taken from SaleItem.totalCost.
     */
    private void addCogsLines(JournalEntry entry, Sale sale, boolean isReturn, BigDecimal rate, boolean foreign) {
        BigDecimal totalCogs = computeTotalCogs(sale);
        if (totalCogs == null || totalCogs.compareTo(BigDecimal.ZERO) == 0) return;

        BigDecimal foreignCogs = toForeign(totalCogs, rate, foreign);

        if (isReturn) {
            // Inventory returned: Dr 1300 Inventory / Cr 5100 COGS (reversal)
            addLine(entry, require("1300"), totalCogs, null, "Inventory returned", "journalInventoryReturned", null, foreignCogs);
            addLine(entry, require("5100"), null, totalCogs, "COGS reversed", "journalCogsReversed", null, foreignCogs);
        } else {
            // Inventory sold: Dr 5100 COGS / Cr 1300 Inventory
            addLine(entry, require("5100"), totalCogs, null, "Cost of goods sold", "journalCogs", null, foreignCogs);
            addLine(entry, require("1300"), null, totalCogs, "Inventory reduced", "journalInventoryReduced", null, foreignCogs);
        }
    }

    // ── Journal entry reversal (internal helper) ──────────────────────────────

    private void reverseJournalEntries(ReferenceType type, Long refId) {
        // Every POSTED entry for this document gets its own mirror entry and is marked REVERSED.
        List<JournalEntry> originals =
                journalEntryRepository.findByReferenceWithLines(type, refId, EntryStatus.POSTED);

        for (JournalEntry original : originals) {
            JournalEntry reversal = new JournalEntry();
            reversal.setEntryDate(LocalDate.now());
            reversal.setReferenceType(original.getReferenceType());
            reversal.setReferenceId(original.getReferenceId());
            reversal.setStatus(EntryStatus.POSTED);
            reversal.setDescription("Reversal of: " + original.getDescription());
            reversal.setReversalOf(original);
            reversal.setForeignCurrency(original.getForeignCurrency());
            reversal.setExchangeRate(original.getExchangeRate());

            for (JournalEntryLine line : original.getLines()) {
                JournalEntryLine rev = new JournalEntryLine();
                rev.setEntry(reversal);
                rev.setAccount(line.getAccount());
                rev.setDebitAmount(line.getCreditAmount());
                rev.setCreditAmount(line.getDebitAmount());
                // Carry the i18n description key + param forward; the "Reversal: " prefix is
                // added to the literal text only for lines without a descriptionKey.
                rev.setDescriptionKey(line.getDescriptionKey());
                rev.setDescriptionParam(line.getDescriptionParam());
                rev.setDescription(line.getDescriptionKey() != null
                        ? line.getDescription()
                        : "Reversal: " + line.getDescription());
                rev.setForeignAmount(line.getForeignAmount());
                rev.setClientId(line.getClientId());
                rev.setSupplierId(line.getSupplierId());
                rev.setShareholderId(line.getShareholderId());
                reversal.getLines().add(rev);
            }

            original.setStatus(EntryStatus.REVERSED);
            journalEntryRepository.save(original);
            journalEntryRepository.save(reversal);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private JournalEntry entry(LocalDate date, ReferenceType type, Long refId,
                                String description, String foreignCurrency, BigDecimal exchangeRate) {
        JournalEntry e = new JournalEntry();
        e.setEntryDate(date);
        e.setReferenceType(type);
        e.setReferenceId(refId);
        e.setStatus(EntryStatus.POSTED);
        e.setDescription(description);
        e.setForeignCurrency(foreignCurrency);
        e.setExchangeRate(exchangeRate);
        return e;
    }

    /**
     * Saves a freshly-built original journal entry, but skips it (with a warning) if a POSTED
     * entry that is not itself a reversal already exists for the same (reference_type,
     * reference_id).
     */
    private void saveOriginalEntry(JournalEntry entry) {
        Long refId = entry.getReferenceId();
        if (refId != null &&
                journalEntryRepository.existsByReferenceTypeAndReferenceIdAndStatusAndReversalOfIsNull(
                        entry.getReferenceType(), refId, EntryStatus.POSTED)) {
            log.warn("Skipped a duplicate {} journal entry for reference {} — an original is already posted.",
                    entry.getReferenceType(), refId);
            return;
        }
        journalEntryRepository.save(entry);
    }

    private Account require(String code) {
        return accountRepository.findByCode(code)
                .orElseThrow(() -> new IllegalStateException(
                        "System account '" + code + "' not found — run ChartOfAccountsSeeder first"));
    }

    private JournalEntryLine addLine(JournalEntry entry, Account account,
                                      BigDecimal debit, BigDecimal credit,
                                      String description, BigDecimal foreignAmount) {
        return addLine(entry, account, debit, credit, description, null, null, foreignAmount);
    }

    /** Variant carrying an i18n description key + its single substitution param (see JournalEntryLine). */
    private JournalEntryLine addLine(JournalEntry entry, Account account,
                                      BigDecimal debit, BigDecimal credit,
                                      String description, String descriptionKey,
                                      String descriptionParam, BigDecimal foreignAmount) {
        JournalEntryLine line = new JournalEntryLine();
        line.setEntry(entry);
        line.setAccount(account);
        line.setDebitAmount(debit);
        line.setCreditAmount(credit);
        line.setDescription(description);
        line.setDescriptionKey(descriptionKey);
        line.setDescriptionParam(descriptionParam);
        line.setForeignAmount(foreignAmount);
        entry.getLines().add(line);
        return line;
    }

    /**
     * Converts a base-currency amount to its foreign-currency equivalent using
     * the transaction's exchange rate:
     *   SYP base amount → divide by rate  → foreign
     *   other base amount → multiply by rate → foreign
     */
    private BigDecimal toForeign(BigDecimal baseAmount, BigDecimal exchangeRate, boolean foreign) {
        if (!foreign || baseAmount == null || exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) return null;
        String base = clientFeatures.getBaseCurrency();
        BigDecimal result;
        if ("SYP".equalsIgnoreCase(base)) {
            // SYP is base, convert back to foreign
            result = baseAmount.divide(exchangeRate, 4, RoundingMode.HALF_UP);
        } else {
            // Other base (e.g. USD), convert to foreign
            result = baseAmount.multiply(exchangeRate);
        }
        return result.setScale(4, RoundingMode.HALF_UP);
    }

    /** Inverse of {@link #toForeign}: converts a foreign amount back to base currency. */
    private BigDecimal foreignToBase(BigDecimal foreignAmount, BigDecimal exchangeRate) {
        if ("SYP".equalsIgnoreCase(clientFeatures.getBaseCurrency())) {
            return foreignAmount.multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP);
        }
        return foreignAmount.divide(exchangeRate, 4, RoundingMode.HALF_UP);
    }

    private boolean isForeignCurrency(String currencyMode, BigDecimal exchangeRate) {
        if (currencyMode == null || currencyMode.isBlank() || exchangeRate == null) return false;
        return !currencyMode.equalsIgnoreCase(clientFeatures.getBaseCurrency());
    }

    private static BigDecimal orZero(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }

    // ── Period lock guardrails ────────────────────────────────────────────────

    /** Throws if a closing entry exists for this date's fiscal year. */
    private void assertPeriodOpen(LocalDate date) {
        if (isPeriodClosed(date)) {
            throw new IllegalStateException("Cannot post journal entry dated " + date
                    + " — fiscal year " + date.getYear() + " is already closed.");
        }
    }

    /**
     * True if {@code date}'s calendar year has already been closed via {@link #performPeriodClose}.
     * Fiscal years are looked up by calendar year, so this assumes Jan–Dec fiscal periods.
     * A null date is never considered closed.
     */
    public boolean isPeriodClosed(LocalDate date) {
        if (date == null) return false;
        return periodCloseRepository.existsByFiscalYear(date.getYear());
    }

}
