/*
 * Records incoming (IN) and outgoing (OUT) payments and keeps the paid amount and payment status
 * of linked sales and purchases in step with them. recordPayment validates the request, converts
 * the amount to the base currency and attaches the party and shift. It then links the payment to
 * one named invoice or spreads it across open invoices, splitting it into rows that share a group
 * id when one amount covers several invoices or leaves an excess. Rows with no invoice act as
 * prepaid credit, which the applyAvailableCredit methods later consume and the FX settlement
 * methods can tag or preview. unlink and cancel reverse invoice allocations through
 * detachFromInvoice; cancel does this for a whole group. Every new row takes its receipt number
 * from one counter shared by the whole process.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.PaymentCancelledEvent;
import com.landabex.accounting.event.PaymentPostedEvent;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreatePaymentDto;
import com.landabex.backend.dto.FxSettlementPreview;
import com.landabex.backend.dto.GeneralDepositDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.PaymentDto;
import com.landabex.backend.dto.PaymentSummaryDto;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.User;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.ShiftRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.PaymentTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records payments against clients (IN) or suppliers (OUT).
 * A payment can optionally be linked to a specific sale or purchase
 * to update that record's paidAmount and paymentStatus.
 */
@Service
@RequiredArgsConstructor
public class PaymentServiceImpl implements PaymentService {

    private final PaymentRepository paymentRepository;
    private final ClientRepository clientRepository;
    private final SupplierRepository supplierRepository;
    private final UserRepository userRepository;
    private final ShiftRepository shiftRepository;
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    /**
     * Supplies the shift toggle checked by linkActiveShift and the base currency code used for
     * display conversion and for the rounding scale in status checks.
     */
    private final PackagedClientFeatures clientFeatures;
    private final ApplicationEventPublisher eventPublisher;
    private final AuditService auditService;
    private final MoneyConversionService moneyConversionService;

    // In-process receipt counter, seeded from the payment count on first use
    private static final AtomicLong RECEIPT_COUNTER = new AtomicLong(0);

    /**
     * The client or supplier is attached before allocation because applyToSale and applyToPurchase
     * only split off an excess when the payment already has a party. validatePayload demands
     * clientId on IN and supplierId on OUT, so a payment without a saleId or purchaseId always
     * goes to auto-allocation. The original row is saved last, after any extra rows the allocation
     * saved. The balance returned is the party's live balance, read after that save.
     */
    @Override
    @Transactional
    public PaymentDto recordPayment(CreatePaymentDto dto, String username) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));
        // Type matching ignores case, so "in" and "IN" both give IN. Any other text makes valueOf
        // throw IllegalArgumentException before anything is written.
        Payment.PaymentType type = Payment.PaymentType.valueOf(dto.getType().toUpperCase());
        validatePayload(dto, type);
        // baseAmount is the figure every allocation step works in, while totalAmount keeps the
        // amount as entered in its currency mode.
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(dto.getTotalAmount(), dto.getCurrencyMode(), dto.getCurrencyRate());

        Payment payment = new Payment();
        payment.setUser(user);
        payment.setTotalAmount(dto.getTotalAmount());
        payment.setBaseAmount(baseAmount);
        payment.setCurrencyMode(dto.getCurrencyMode());
        payment.setCurrencyRate(dto.getCurrencyRate());
        payment.setType(type);
        // Every payment recorded here is categorised as a sale payment, OUT payments included.
        // Only recordGeneralDeposit and the FX tagging set another category.
        payment.setPaymentCategory(Payment.PaymentCategory.SALE_PAYMENT);
        payment.setPaymentDate(LocalDateTime.now());
        payment.setNotes(dto.getNotes());
        // The receipt number is drawn before this row is saved, so on the counter's first use the
        // seed counts only rows that already exist.
        payment.setReceiptNumber(generateReceiptNumber());
        linkActiveShift(payment, dto.getShiftId(), user.getId());
        if (type == Payment.PaymentType.IN) {
            Client client = clientRepository.findByIdAndDeletedFalse(dto.getClientId())
                    .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + dto.getClientId()));
            payment.setClient(client);
        } else {
            Supplier supplier = supplierRepository.findByIdAndDeletedFalse(dto.getSupplierId())
                    .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + dto.getSupplierId()));
            payment.setSupplier(supplier);
        }
        // An explicit invoice id takes priority over auto-allocation. If no branch links anything,
        // because there are no open invoices or the named invoice is cancelled or already settled,
        // the row is saved with its full amount and no invoice, and so counts as unlinked credit.
        if (type == Payment.PaymentType.IN && dto.getSaleId() != null) {
            applyToSale(payment, dto.getSaleId(), baseAmount);
        } else if (type == Payment.PaymentType.IN && dto.getClientId() != null) {
            autoAllocateToSales(payment, dto.getClientId(), baseAmount);
        }
        else if (type == Payment.PaymentType.OUT && dto.getPurchaseId() != null) {
            applyToPurchase(payment, dto.getPurchaseId(), baseAmount);
        } else if (type == Payment.PaymentType.OUT && dto.getSupplierId() != null) {
            autoAllocateToPurchases(payment, dto.getSupplierId(), baseAmount);
        }
        Payment saved = paymentRepository.save(payment);
        // The event carries only the id of the row returned to the caller. Rows split off during
        // allocation are saved without an event of their own here.
        eventPublisher.publishEvent(new PaymentPostedEvent(this, saved.getId()));

        // IN payments always carry a client and OUT payments a supplier after validation, so one
        // of the two lookups always has an id to use.
        BigDecimal balanceAfter = (type == Payment.PaymentType.IN)
                ? clientRepository.computeLiveBalanceForClient(dto.getClientId())
                : supplierRepository.computeLiveBalanceForSupplier(dto.getSupplierId());
        return toDto(saved, balanceAfter);
    }

    /**
     * Adds an IN credit row for a client with no invoice, user or shift attached. A null, zero or
     * negative base amount returns silently; an unknown or deleted client throws
     * ResourceNotFoundException.
     */
    @Override
    public void createUnlinkedCreditForClient(Long clientId, BigDecimal baseAmount,
                                              String currencyMode, BigDecimal currencyRate, String notes) {
        if (baseAmount == null || baseAmount.signum() <= 0) {
            return;
        }
        Client client = clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));
        Payment payment = new Payment();
        payment.setClient(client);
        // The base amount is stored at four decimals, while the display amount below is converted
        // from the unrounded input.
        payment.setBaseAmount(roundToBaseScale(baseAmount));
        // Convert back to the display currency of the payment.
        payment.setTotalAmount(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                baseAmount, clientFeatures.getBaseCurrency(), currencyMode, currencyRate));
        payment.setCurrencyMode(currencyMode);
        payment.setCurrencyRate(currencyRate);
        payment.setType(Payment.PaymentType.IN);
        payment.setPaymentCategory(Payment.PaymentCategory.SALE_PAYMENT);
        payment.setPaymentDate(LocalDateTime.now());
        payment.setNotes(notes);
        payment.setReceiptNumber(generateReceiptNumber());
        Payment saved = paymentRepository.save(payment);
        eventPublisher.publishEvent(new PaymentPostedEvent(this, saved.getId()));
    }

    /**
     * Records an IN deposit tied to no party or invoice, so the balanceAfter it returns is always
     * null.
     */
    @Override
    @Transactional
    public PaymentDto recordGeneralDeposit(GeneralDepositDto dto, String username) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));
        // The amount is checked before conversion, so a zero or negative deposit is rejected
        // before any money conversion or row creation.
        if (dto.getAmount() == null || dto.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Deposit amount must be positive");
        }
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(
                dto.getAmount(), dto.getCurrencyMode(), dto.getCurrencyRate());
        Payment payment = new Payment();
        payment.setUser(user);
        payment.setTotalAmount(dto.getAmount());
        payment.setBaseAmount(baseAmount);
        payment.setCurrencyMode(dto.getCurrencyMode());
        payment.setCurrencyRate(dto.getCurrencyRate());
        payment.setType(Payment.PaymentType.IN);
        payment.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        payment.setPaymentDate(LocalDateTime.now());
        payment.setNotes(dto.getNotes());
        payment.setReceiptNumber(generateReceiptNumber());
        linkActiveShift(payment, dto.getShiftId(), user.getId());
        // No sale, no purchase, no client, no supplier — pure open credit.
        Payment saved = paymentRepository.save(payment);
        eventPublisher.publishEvent(new PaymentPostedEvent(this, saved.getId()));
        return toDto(saved, null);
    }

    /**
     * Checks run in order and the first failure throws. For example, an IN payment with a
     * purchaseId but no clientId is rejected for the missing clientId. Only the presence of ids is
     * checked here; whether they exist is settled by the lookups in recordPayment and the apply
     * methods.
     */
    private void validatePayload(CreatePaymentDto dto, Payment.PaymentType type) {
        if (dto.getTotalAmount() == null || dto.getTotalAmount().signum() <= 0) {
            throw new IllegalArgumentException("Payment amount must be positive");
        }
        if (type == Payment.PaymentType.IN && dto.getClientId() == null) {
            throw new IllegalArgumentException("clientId is required for IN payments");
        }
        if (type == Payment.PaymentType.OUT && dto.getSupplierId() == null) {
            throw new IllegalArgumentException("supplierId is required for OUT payments");
        }
        if (type == Payment.PaymentType.IN && dto.getPurchaseId() != null) {
            throw new IllegalArgumentException("purchaseId is not allowed on IN payments");
        }
        if (type == Payment.PaymentType.OUT && dto.getSaleId() != null) {
            throw new IllegalArgumentException("saleId is not allowed on OUT payments");
        }
    }

    /**
     * Does nothing when shifts are disabled. A requested shift id takes priority: if that shift
     * does not exist, the payment is left without a shift rather than falling back. Without a
     * requested id, the user's most recently opened shift that is still OPEN is used, if there is
     * one.
     */
    private void linkActiveShift(Payment payment, Long requestedShiftId, Long userId) {
        if (!clientFeatures.isShiftsEnabled()) return;
        if (requestedShiftId != null) {
            shiftRepository.findById(requestedShiftId).ifPresent(payment::setShift);
            return;
        }
        shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(userId, Shift.ShiftStatus.OPEN)
                .ifPresent(payment::setShift);
    }

    /**
     * Newest first, with id breaking ties between equal payment dates. balanceAfter is left null
     * on every read, as in all the list and lookup methods.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PaymentDto> getPaymentsForClient(Long clientId) {
        return paymentRepository.findByClient_IdOrderByPaymentDateDescIdDesc(clientId).stream()
                .map(p -> toDto(p, null)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<PaymentDto> getPaymentsForSupplier(Long supplierId) {
        return paymentRepository.findBySupplier_IdOrderByPaymentDateDescIdDesc(supplierId).stream()
                .map(p -> toDto(p, null)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public PaymentDto getPaymentById(Long id) {
        Payment p = paymentRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Payment not found: " + id));
        return toDto(p, null);
    }

    /**
     * Oldest first by payment date, which gives the order in which the sale was paid off.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PaymentDto> getPaymentsForSale(Long saleId) {
        return paymentRepository.findBySale_IdOrderByPaymentDateAsc(saleId)
                .stream().map(p -> toDto(p, null)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<PaymentDto> getPaymentsForPurchase(Long purchaseId) {
        return paymentRepository.findByPurchase_IdOrderByPaymentDateAsc(purchaseId)
                .stream().map(p -> toDto(p, null)).collect(Collectors.toList());
    }

    /**
     * Removes the invoice link from one payment without cancelling it, so its amount becomes
     * unlinked credit again. A payment with neither a sale nor a purchase throws. The previous ids
     * are captured before detachFromInvoice clears them, because the audit snapshot records them.
     * Only the ids that were set go into the snapshot.
     */
    @Override
    @Transactional
    public PaymentDto unlink(Long paymentId) {
        Payment payment = paymentRepository.findById(paymentId)
                .orElseThrow(() -> new ResourceNotFoundException("Payment not found: " + paymentId));
        Sale linkedSale = payment.getSale();
        Purchase linkedPurchase = payment.getPurchase();
        Long previousSaleId = linkedSale != null ? linkedSale.getId() : null;
        Long previousPurchaseId = linkedPurchase != null ? linkedPurchase.getId() : null;
        if (previousSaleId == null && previousPurchaseId == null) {
            throw new RuntimeException("This payment is not linked to a sale or purchase");
        }
        detachFromInvoice(payment);
        Payment saved = paymentRepository.save(payment);
        Map<String, Object> snapshot = new HashMap<>();
        if (previousSaleId != null) {
            snapshot.put("previousSaleId", previousSaleId);
        }
        if (previousPurchaseId != null) {
            snapshot.put("previousPurchaseId", previousPurchaseId);
        }
        auditService.recordWithSnapshot("Payment", paymentId, "PAYMENT_UNLINK", snapshot);
        // A general deposit has neither a client nor a supplier, so its balance comes back null.
        BigDecimal balanceAfter = payment.getClient() != null
                ? clientRepository.computeLiveBalanceForClient(payment.getClient().getId())
                : payment.getSupplier() != null
                ? supplierRepository.computeLiveBalanceForSupplier(payment.getSupplier().getId())
                : null;
        return toDto(saved, balanceAfter);
    }

    /**
     * Cancelling one row of a split payment cancels every active row that shares its group id.
     * Siblings that are already cancelled are left out, so their invoices are not reversed twice.
     * The payment itself is added if the lookup did not return it, so the result always contains
     * it.
     */
    private List<Payment> resolveCancelGroup(Payment payment) {
        String groupId = payment.getPaymentGroupId();
        if (groupId == null || groupId.isBlank()) {
            return List.of(payment);
        }
        List<Payment> siblings = paymentRepository.findByPaymentGroupId(groupId).stream()
                .filter(p -> p.getStatus() != Payment.PaymentStatus.CANCELLED)
                .collect(Collectors.toList());
        if (siblings.stream().noneMatch(p -> p.getId().equals(payment.getId()))) {
            siblings.add(payment);
        }
        return siblings;
    }

    /**
     * Subtracts the payment's share from the linked sale or purchase and recomputes that invoice's
     * status, then clears the links and appliedAmount. The reversal uses appliedAmount, falling
     * back to baseAmount for rows without one, and is capped at the invoice's current paid amount
     * so paid never goes below zero. With 30 applied and 20 paid, 20 is reversed, paid becomes 0
     * and the status becomes UNPAID.
     */
    private void detachFromInvoice(Payment payment) {
        Sale linkedSale = payment.getSale();
        Purchase linkedPurchase = payment.getPurchase();
        if (linkedSale == null && linkedPurchase == null) return;

        if (linkedSale != null) {
            BigDecimal paid = linkedSale.getPaidAmount() != null ? linkedSale.getPaidAmount() : BigDecimal.ZERO;
            BigDecimal reverseAmount = payment.getAppliedAmount() != null
                    ? payment.getAppliedAmount().min(paid)
                    : payment.getBaseAmount().min(paid);
            linkedSale.setPaidAmount(roundToBaseScale(paid.subtract(reverseAmount)));
            linkedSale.setPaymentStatus(computeStatus(linkedSale.getBaseAmount(), linkedSale.getPaidAmount()));
            saleRepository.save(linkedSale);
        }
        if (linkedPurchase != null) {
            BigDecimal paid = linkedPurchase.getPaidAmount() != null
                    ? linkedPurchase.getPaidAmount() : BigDecimal.ZERO;
            BigDecimal reverseAmount = payment.getAppliedAmount() != null
                    ? payment.getAppliedAmount().min(paid)
                    : payment.getBaseAmount().min(paid);
            linkedPurchase.setPaidAmount(roundToBaseScale(paid.subtract(reverseAmount)));
            linkedPurchase.setPaymentStatus(
                    computePurchaseStatus(linkedPurchase.getBaseAmount(), linkedPurchase.getPaidAmount()));
            purchaseRepository.save(linkedPurchase);
        }
        // Clearing appliedAmount together with the links means a later detach on the same row
        // finds nothing to reverse.
        payment.setSale(null);
        payment.setPurchase(null);
        payment.setAppliedAmount(null);
    }

    /**
     * Page numbers go straight to PageRequest, so they are zero-based, and a negative page or a
     * size below one throws there. Each row is mapped without a balance.
     */
    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<PaymentDto> search(int page, int size,
                                                LocalDate from, LocalDate to,
                                                Long clientId, Long supplierId,
                                                String type, String status, String category,
                                                String search) {
        // The same parsing is shared with searchSummary, so both methods read identical filter
        // values the same way.
        SearchFilters f = SearchFilters.parse(from, to, type, status, category, search);
        PageRequest pageable = PageRequest.of(page, size);
        Page<Payment> result = paymentRepository.search(
                f.fromDateTime, f.toDateTime, clientId, supplierId, f.typeEnum, f.statusEnum, f.categoryEnum,
                f.searchTerm, pageable);
        List<PaymentDto> dtos = result.getContent().stream()
                .map(p -> toDto(p, null))
                .collect(Collectors.toList());
        PaginatedResponse<PaymentDto> response = new PaginatedResponse<>();
        response.setContent(dtos);
        response.setPage(page);
        response.setSize(size);
        response.setTotalElements(result.getTotalElements());
        response.setTotalPages(result.getTotalPages());
        response.setFirst(result.isFirst());
        response.setLast(result.isLast());
        return response;
    }

    /**
     * Each returned row is read as a payment type and a BigDecimal amount. The IN row's amount
     * becomes totalIn and the OUT row's becomes totalOut; a type with no row stays at zero. The
     * filters are the same as in search, but no paging applies.
     */
    @Override
    @Transactional(readOnly = true)
    public PaymentSummaryDto searchSummary(LocalDate from, LocalDate to,
                                           Long clientId, Long supplierId,
                                           String type, String status, String category,
                                           String search) {
        SearchFilters f = SearchFilters.parse(from, to, type, status, category, search);
        List<Object[]> rows = paymentRepository.searchSummary(
                f.fromDateTime, f.toDateTime, clientId, supplierId, f.typeEnum, f.statusEnum, f.categoryEnum,
                f.searchTerm);
        BigDecimal totalIn = BigDecimal.ZERO;
        BigDecimal totalOut = BigDecimal.ZERO;
        for (Object[] row : rows) {
            Payment.PaymentType rowType = (Payment.PaymentType) row[0];
            BigDecimal amount = (BigDecimal) row[1];
            if (rowType == Payment.PaymentType.IN) {
                totalIn = amount;
            } else if (rowType == Payment.PaymentType.OUT) {
                totalOut = amount;
            }
        }
        return new PaymentSummaryDto(totalIn, totalOut);
    }

    /**
     * The lookup runs before the reason check, so an unknown id reports not found even when no
     * reason is given. Cancelling is a status change, not a delete: each piece keeps its row
     * together with the reason and time.
     */
    @Override
    @Transactional
    public PaymentDto cancel(Long paymentId, String reason, String username) {
        Payment payment = paymentRepository.findById(paymentId)
                .orElseThrow(() -> new ResourceNotFoundException("Payment not found: " + paymentId));
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("A reason is required to cancel a payment.");
        }
        if (payment.getStatus() == Payment.PaymentStatus.CANCELLED) {
            throw new RuntimeException("This payment is already cancelled.");
        }
        // Resolve the group (just this payment when it's a regular entry).
        List<Payment> group = resolveCancelGroup(payment);
        // One timestamp is shared so every piece of the group shows the same cancellation time.
        LocalDateTime cancelledAt = LocalDateTime.now();
        // Pass 1: reverse every invoice allocation and mark each piece cancelled.
        for (Payment piece : group) {
            // Detaching comes before the status change, while the piece still holds the sale or
            // purchase link that detachFromInvoice must reverse.
            detachFromInvoice(piece);
            piece.setStatus(Payment.PaymentStatus.CANCELLED);
            piece.setCancelReason(reason);
            piece.setCancelledAt(cancelledAt);
            paymentRepository.save(piece);
        }
        // Pass 2: publish events + audit after the reversals.
        for (Payment piece : group) {
            // Each piece gets its own event and audit entry. groupSize records how many rows the
            // one request cancelled, which is 1 for an ungrouped payment.
            eventPublisher.publishEvent(new PaymentCancelledEvent(this, piece.getId()));
            auditService.recordWithSnapshot("Payment", piece.getId(), "PAYMENT_CANCEL",
                    Map.of("reason", reason, "groupSize", group.size()));
        }
        // Balance after the whole group — the siblings' reversals are in this number.
        Payment saved = group.stream().filter(p -> p.getId().equals(paymentId)).findFirst().orElse(payment);
        BigDecimal balanceAfter = saved.getClient() != null
                ? clientRepository.computeLiveBalanceForClient(saved.getClient().getId())
                : saved.getSupplier() != null
                ? supplierRepository.computeLiveBalanceForSupplier(saved.getSupplier().getId())
                : null;
        return toDto(saved, balanceAfter);
    }

    /**
     * Holds the request filters converted to the types the repository queries take. Null or blank
     * text filters become null. Enum names are matched after upper-casing, and an unknown name
     * throws IllegalArgumentException. The from date becomes the start of its day and the to date
     * becomes the start of the day after it, one day past the requested end. The search text is
     * trimmed.
     */
    private record SearchFilters(LocalDateTime fromDateTime, LocalDateTime toDateTime,
                                 Payment.PaymentType typeEnum, Payment.PaymentStatus statusEnum,
                                 Payment.PaymentCategory categoryEnum, String searchTerm) {
        static SearchFilters parse(LocalDate from, LocalDate to, String type, String status,
                                   String category, String search) {
            return new SearchFilters(
                    from != null ? from.atStartOfDay() : null,
                    to != null ? to.plusDays(1).atStartOfDay() : null,
                    (type != null && !type.isBlank()) ? Payment.PaymentType.valueOf(type.toUpperCase()) : null,
                    (status != null && !status.isBlank()) ? Payment.PaymentStatus.valueOf(status.toUpperCase()) : null,
                    (category != null && !category.isBlank()) ? Payment.PaymentCategory.valueOf(category.toUpperCase()) : null,
                    (search != null && !search.isBlank()) ? search.trim() : null);
        }
    }

    /**
     * Flattens a payment into its DTO, copying the id and name of each related entity only when it
     * is set. A null category is reported as SALE_PAYMENT. balanceAfter comes from the caller and
     * is never looked up here.
     */
    private PaymentDto toDto(Payment p, BigDecimal balanceAfter) {
        PaymentDto dto = new PaymentDto();
        dto.setId(p.getId());
        if (p.getClient() != null) {
            dto.setClientId(p.getClient().getId());
            dto.setClientName(p.getClient().getName());
        }
        if (p.getSupplier() != null) {
            dto.setSupplierId(p.getSupplier().getId());
            dto.setSupplierName(p.getSupplier().getName());
        }
        if (p.getShift() != null) {
            dto.setShiftId(p.getShift().getId());
        }
        if (p.getSale() != null) {
            dto.setSaleId(p.getSale().getId());
        }
        if (p.getPurchase() != null) {
            dto.setPurchaseId(p.getPurchase().getId());
        }
        if (p.getUser() != null) {
            dto.setUserId(p.getUser().getId());
            dto.setUsername(p.getUser().getUsername());
        }
        dto.setBaseAmount(p.getBaseAmount());
        dto.setTotalAmount(p.getTotalAmount());
        dto.setCurrencyMode(p.getCurrencyMode());
        dto.setCurrencyRate(p.getCurrencyRate());
        dto.setType(p.getType().name());
        dto.setPaymentCategory(p.getPaymentCategory() != null
                ? p.getPaymentCategory().name()
                : Payment.PaymentCategory.SALE_PAYMENT.name());
        dto.setPaymentDate(p.getPaymentDate());
        dto.setReceiptNumber(p.getReceiptNumber());
        dto.setPaymentGroupId(p.getPaymentGroupId());
        dto.setNotes(p.getNotes());
        dto.setBalanceAfter(balanceAfter);
        dto.setStatus(p.getStatus().name());
        dto.setCancelReason(p.getCancelReason());
        dto.setCancelledAt(p.getCancelledAt());
        return dto;
    }

    /** Applies a payment amount to a specific sale, updating paidAmount and paymentStatus. */
    private void applyToSale(Payment payment, Long saleId, BigDecimal amount) {
        // Applies at most what the sale still owes: the base total minus the paid amount minus
        // debt already reduced by returns, never below zero. Example: total 100, paid 30, returns
        // 20 and amount 70 give remaining 50, applied 50 and excess 20. A cancelled sale, or one
        // with nothing left to pay, makes the method return without linking, so the payment keeps
        // its full amount unlinked.
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new ResourceNotFoundException("Sale not found: " + saleId));
        if (sale.getStatus() != null && sale.getStatus() == Sale.SaleStatus.CANCELLED) {
            return;
        }
        BigDecimal total = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : BigDecimal.ZERO;
        BigDecimal returnedDebtReduction = saleRepository.sumReturnedDebtReductionForSale(sale.getId());

        BigDecimal remaining = total.subtract(paid)
                .subtract(returnedDebtReduction != null ? returnedDebtReduction : BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        BigDecimal applied = amount.min(remaining);
        if (applied.signum() <= 0) return;

        sale.setPaidAmount(roundToBaseScale(paid.add(applied)));
        sale.setPaymentStatus(computeStatus(sale.getBaseAmount(), sale.getPaidAmount()));
        saleRepository.save(sale);

        // The excess becomes a separate unlinked row and this payment shrinks to the applied part,
        // so the linked row's amount equals what it actually paid. A new group id is only created
        // for a payment not yet saved. An existing credit keeps whatever group id it already has,
        // possibly none, and its share copies that.
        BigDecimal excess = roundToBaseScale(amount.subtract(applied));
        if (excess.signum() > 0 && payment.getClient() != null) {
            if (payment.getId() == null && payment.getPaymentGroupId() == null) {
                payment.setPaymentGroupId(UUID.randomUUID().toString());
            }
            // The leftover share is saved here, while the shrunk payment itself is saved by the
            // caller.
            Payment leftover = spawnPaymentShare(payment, excess);
            shrinkPaymentToChunk(payment, applied);
            paymentRepository.save(leftover);
        }

        // appliedAmount records exactly what was added to paidAmount, so detachFromInvoice can
        // later reverse the same figure.
        payment.setSale(sale);
        payment.setAppliedAmount(roundToBaseScale(applied));
    }

    /** Applies a payment amount to a specific purchase (OUT payments). */
    private void applyToPurchase(Payment payment, Long purchaseId, BigDecimal amount) {
        // Mirrors applyToSale for purchases. It caps the amount at what the purchase still owes
        // after returns, updates the paid amount and status, and splits any excess into an
        // unlinked row when the payment has a supplier.
        Purchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + purchaseId));
        if (purchase.getStatus() != null
                && purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            return;
        }
        BigDecimal total = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO;
        BigDecimal returnedDebtReduction = purchaseRepository.sumReturnedDebtReductionForPurchase(purchase.getId());

        BigDecimal remaining = total.subtract(paid)
                .subtract(returnedDebtReduction != null ? returnedDebtReduction : BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        BigDecimal applied = amount.min(remaining);
        if (applied.signum() <= 0) return;

        purchase.setPaidAmount(roundToBaseScale(paid.add(applied)));
        purchase.setPaymentStatus(computePurchaseStatus(purchase.getBaseAmount(), purchase.getPaidAmount()));
        purchaseRepository.save(purchase);

       // Example: with 40 remaining on the purchase and an amount of 100, applied is 40 and the
       // excess of 60 becomes its own OUT row.
       BigDecimal excess = roundToBaseScale(amount.subtract(applied));
        if (excess.signum() > 0 && payment.getSupplier() != null) {
            if (payment.getId() == null && payment.getPaymentGroupId() == null) {
                payment.setPaymentGroupId(UUID.randomUUID().toString());
            }
            Payment leftover = spawnPaymentShare(payment, excess);
            shrinkPaymentToChunk(payment, applied);
            paymentRepository.save(leftover);
        }

        payment.setPurchase(purchase);
        payment.setAppliedAmount(roundToBaseScale(applied));
    }

    /**
     * Auto-allocates an unspecified OUT amount across open purchases for
     * the given supplier, in the order the repository returns them.
     */
    private void autoAllocateToPurchases(Payment payment, Long supplierId, BigDecimal totalAmount) {
        // Only purchases whose payment status is UNPAID or PARTIAL are considered. If there are
        // none, the method returns before creating a group id and the payment stays unlinked.
        List<Purchase> openPurchases = purchaseRepository.findOpenPurchasesForSupplier(
                supplierId,
                Arrays.asList(Purchase.PaymentStatus.UNPAID, Purchase.PaymentStatus.PARTIAL)
        );
        if (openPurchases.isEmpty()) return;
        // The group id is set before any split, so every share copies it and cancel can find all
        // the rows together.
        if (payment.getPaymentGroupId() == null) {
            payment.setPaymentGroupId(UUID.randomUUID().toString());
        }

        // The first purchase that takes money reuses the original row, shrunk to its chunk; later
        // purchases get new shares. Example: a pool of 250 across purchases owing 100 and 80 gives
        // the original row 100, a share of 80, and a leftover share of 70.
        BigDecimal remainingPool = totalAmount;
        Payment current = payment;
        boolean firstInvoice = true;

        for (Purchase purchase : openPurchases) {
            if (remainingPool.signum() <= 0) break;
            BigDecimal returnedDebtReduction = purchaseRepository.sumReturnedDebtReductionForPurchase(purchase.getId());
            // Remaining is worked out the same way as in applyToPurchase, so a purchase fully
            // covered by returns is skipped even if its status is still open.
            BigDecimal remainingOnPurchase = (purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO)
                    .subtract(purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO)
                    .subtract(returnedDebtReduction != null ? returnedDebtReduction : BigDecimal.ZERO)
                    .max(BigDecimal.ZERO);
            if (remainingOnPurchase.signum() <= 0) continue;

            BigDecimal chunk = remainingPool.min(remainingOnPurchase);
            if (firstInvoice) {
                shrinkPaymentToChunk(current, chunk);
            } else {
                current = spawnPaymentShare(payment, chunk);
            }
            current.setPurchase(purchase);
            current.setAppliedAmount(roundToBaseScale(chunk));

            purchase.setPaidAmount(roundToBaseScale((purchase.getPaidAmount() != null
                    ? purchase.getPaidAmount() : BigDecimal.ZERO).add(chunk)));
            purchase.setPaymentStatus(computePurchaseStatus(purchase.getBaseAmount(), purchase.getPaidAmount()));
            purchaseRepository.save(purchase);
            // The original row is not saved here, because recordPayment saves it after allocation
            // returns.
            if (!firstInvoice) {
                paymentRepository.save(current);
            }

            remainingPool = remainingPool.subtract(chunk);
            firstInvoice = false;
        }
        // A leftover is only created when at least one purchase took a chunk. If every open
        // purchase was skipped, the original row keeps the whole amount unlinked, though it now
        // carries a group id.
        if (remainingPool.signum() > 0 && !firstInvoice) {
            Payment leftover = spawnPaymentShare(payment, remainingPool);
            paymentRepository.save(leftover);
        }
    }

    /**
     * Auto-allocates an unspecified amount across open sales for the given client,
     * in the order the repository returns them.
     */
    private void autoAllocateToSales(Payment payment, Long clientId, BigDecimal totalAmount) {
        // Follows the same steps as autoAllocateToPurchases, over the client's UNPAID or PARTIAL
        // sales. Example: a pool of 150 against sales owing 100 and 80 puts 100 of the original
        // row on the first sale and a share of 50 on the second, leaving nothing over.
        List<Sale> openSales = saleRepository.findOpenSalesForClient(
                clientId,
                Arrays.asList(Sale.PaymentStatus.UNPAID, Sale.PaymentStatus.PARTIAL)
        );
        if (openSales.isEmpty()) return;
        if (payment.getPaymentGroupId() == null) {
            payment.setPaymentGroupId(UUID.randomUUID().toString());
        }

        BigDecimal remainingPool = totalAmount;
        Payment current = payment;
        boolean firstInvoice = true;
        for (Sale sale : openSales) {
            if (remainingPool.signum() <= 0) break;
            BigDecimal returnedDebtReduction = saleRepository.sumReturnedDebtReductionForSale(sale.getId());
            BigDecimal remainingOnSale = (sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO)
                    .subtract(sale.getPaidAmount() != null ? sale.getPaidAmount() : BigDecimal.ZERO)
                    .subtract(returnedDebtReduction != null ? returnedDebtReduction : BigDecimal.ZERO)
                    .max(BigDecimal.ZERO);
            if (remainingOnSale.signum() <= 0) continue;

            BigDecimal chunk = remainingPool.min(remainingOnSale);
            // firstInvoice stays true across skipped sales, so the original row is always the one
            // linked to the first sale that takes money.
            if (firstInvoice) {
                shrinkPaymentToChunk(current, chunk);
            } else {
                current = spawnPaymentShare(payment, chunk);
            }
            current.setSale(sale);
            current.setAppliedAmount(roundToBaseScale(chunk));

            sale.setPaidAmount(roundToBaseScale((sale.getPaidAmount() != null
                    ? sale.getPaidAmount() : BigDecimal.ZERO).add(chunk)));
            sale.setPaymentStatus(computeStatus(sale.getBaseAmount(), sale.getPaidAmount()));
            saleRepository.save(sale);
            if (!firstInvoice) {
                paymentRepository.save(current);
            }

            remainingPool = remainingPool.subtract(chunk);
            firstInvoice = false;
        }

        // Whatever could not be applied to an open sale is kept as an unlinked
        // credit payment in the same group.
        if (remainingPool.signum() > 0 && !firstInvoice) {
            Payment leftover = spawnPaymentShare(payment, remainingPool);
            paymentRepository.save(leftover);
        }
    }

    /** Shrinks the payment in place to the given base amount. */
    private void shrinkPaymentToChunk(Payment payment, BigDecimal chunkBase) {
        // Recomputes the display amount from the base chunk using the payment's own currency mode
        // and rate, so the row's two amounts stay consistent after a split. Nothing is saved here.
        payment.setBaseAmount(roundToBaseScale(chunkBase));
        payment.setTotalAmount(CurrencyConverter.baseToDisplay(chunkBase, clientFeatures.getBaseCurrency(), payment.getCurrencyMode(), payment.getCurrencyRate()));
    }

    /**
     * Creates a new, not yet linked payment row carrying the given base amount,
     * copying the original's parties, currency, category and group.
     */
    private Payment spawnPaymentShare(Payment original, BigDecimal chunkBase) {
        // The share is not saved here; every caller saves it. It gets a fresh receipt number but
        // keeps the original's payment date, so every row of a split shows the same time. Sale,
        // purchase and appliedAmount are left unset, so the share starts as unlinked credit.
        Payment share = new Payment();
        share.setClient(original.getClient());
        share.setSupplier(original.getSupplier());
        share.setUser(original.getUser());
        share.setShift(original.getShift());
        share.setTerminalName(original.getTerminalName());
        share.setCurrencyMode(original.getCurrencyMode());
        share.setCurrencyRate(original.getCurrencyRate());
        share.setType(original.getType());
        share.setPaymentCategory(original.getPaymentCategory());

        share.setPaymentDate(original.getPaymentDate());
        share.setNotes(original.getNotes());
        share.setReceiptNumber(generateReceiptNumber());
        share.setPaymentGroupId(original.getPaymentGroupId());
        share.setBaseAmount(roundToBaseScale(chunkBase));
        share.setTotalAmount(CurrencyConverter.baseToDisplay(chunkBase, clientFeatures.getBaseCurrency(), original.getCurrencyMode(), original.getCurrencyRate()));
        return share;
    }

    /**
     * Uses a supplier's unlinked OUT payments to pay down one purchase and returns the base amount
     * actually applied. A purchase without a supplier gives zero, and so does a supplier without
     * net credit.
     */
    @Override
    @Transactional
    public BigDecimal applyAvailableCreditToPurchase(Long purchaseId) {
        Purchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + purchaseId));
        if (purchase.getSupplier() == null) {
            return BigDecimal.ZERO;
        }

        // Cap how much prepaid credit may be applied to this purchase by the
        // supplier's net credit: the live supplier balance, excluding this
        // purchase's own outstanding portion. A zero or positive balance means
        // there is nothing to apply.
        BigDecimal purchaseOwnOutstanding = (purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO)
                .subtract(purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        // Example: with an outstanding amount of 200 on this purchase and a live supplier balance
        // of 150, the balance without this purchase is -50, so at most 50 of credit may be
        // applied. Outstanding here ignores returns, unlike the remaining amount in
        // applyToPurchase.
        BigDecimal rawLiveBalance = supplierRepository.computeLiveBalanceForSupplier(purchase.getSupplier().getId());
        BigDecimal balanceExcludingThisPurchase = (rawLiveBalance != null ? rawLiveBalance : BigDecimal.ZERO).subtract(purchaseOwnOutstanding);
        BigDecimal remainingCap = balanceExcludingThisPurchase.signum() < 0
                ? balanceExcludingThisPurchase.negate()
                : BigDecimal.ZERO;
        if (remainingCap.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        // Credits are used in the order the repository returns them.
        List<Payment> credits = paymentRepository.findUnlinkedActiveOutPaymentsForSupplier(purchase.getSupplier().getId());
        BigDecimal totalApplied = BigDecimal.ZERO;
        for (Payment credit : credits) {
            if (remainingCap.signum() <= 0) break;
            BigDecimal total = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
            BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO;
            // Stops once the purchase is fully paid, reading the instance that was reloaded at the
            // end of the previous pass.
            if (paid.compareTo(total) >= 0) break;

            BigDecimal creditAmount = credit.getBaseAmount() != null ? credit.getBaseAmount() : BigDecimal.ZERO;
            if (creditAmount.signum() <= 0) continue;
            // Never apply more credit to this purchase than the supplier's
            // net credit allows; the excess stays unlinked as its own payment.
            if (creditAmount.compareTo(remainingCap) > 0) {
                // Example: a credit of 80 with a cap of 50 saves a new unlinked row of 30 and
                // shrinks this credit to 50 before applying it.
                Payment untouched = spawnPaymentShare(credit, creditAmount.subtract(remainingCap));
                paymentRepository.save(untouched);
                shrinkPaymentToChunk(credit, remainingCap);
                creditAmount = remainingCap;
            }
            // applyToPurchase may still apply less than creditAmount when the purchase owes less,
            // and splits that excess off as a new row too. The credit is then saved with its link
            // and reduced amount.
            applyToPurchase(credit, purchaseId, creditAmount);
            paymentRepository.save(credit);
            // The cap and the running total move by what was actually applied, read back from
            // appliedAmount. A credit that applyToPurchase did not link has no appliedAmount and
            // counts as zero.
            BigDecimal justApplied = credit.getAppliedAmount() != null ? credit.getAppliedAmount() : BigDecimal.ZERO;
            totalApplied = totalApplied.add(justApplied);
            remainingCap = remainingCap.subtract(justApplied);
            // The purchase is read again so the next pass's fully-paid check sees the paid amount
            // that applyToPurchase just wrote.
            purchase = purchaseRepository.findById(purchaseId).orElseThrow();
        }
        return totalApplied;
    }

    @Override
    @Transactional
    public BigDecimal applyAvailableCreditToSale(Long saleId) {
        // Same procedure as applyAvailableCreditToPurchase, over the client's unlinked IN payments
        // and the client's live balance. Example: outstanding 100 and a live balance of 40 give
        // -60, so the cap is 60. Credits of 25 and 50 then apply 25, and 35 once the second is
        // split into 35 linked and 15 unlinked.
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new ResourceNotFoundException("Sale not found: " + saleId));
        if (sale.getClient() == null) {
            return BigDecimal.ZERO;
        }

        // Cap how much prepaid credit may be applied to this sale by the
        // client's net credit — same rule as applyAvailableCreditToPurchase.
        BigDecimal saleOwnOutstanding = (sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO)
                .subtract(sale.getPaidAmount() != null ? sale.getPaidAmount() : BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        BigDecimal rawLiveBalance = clientRepository.computeLiveBalanceForClient(sale.getClient().getId());
        BigDecimal balanceExcludingThisSale = (rawLiveBalance != null ? rawLiveBalance : BigDecimal.ZERO).subtract(saleOwnOutstanding);
        BigDecimal remainingCap = balanceExcludingThisSale.signum() < 0
                ? balanceExcludingThisSale.negate()
                : BigDecimal.ZERO;
        if (remainingCap.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        List<Payment> credits = paymentRepository.findUnlinkedActiveInPaymentsForClient(sale.getClient().getId());
        BigDecimal totalApplied = BigDecimal.ZERO;
        for (Payment credit : credits) {
            if (remainingCap.signum() <= 0) break;
            BigDecimal total = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
            BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : BigDecimal.ZERO;
            if (paid.compareTo(total) >= 0) break;

            BigDecimal creditAmount = credit.getBaseAmount() != null ? credit.getBaseAmount() : BigDecimal.ZERO;
            if (creditAmount.signum() <= 0) continue;
            // Capped at the client's net credit — see
            // applyAvailableCreditToPurchase.
            if (creditAmount.compareTo(remainingCap) > 0) {
                Payment untouched = spawnPaymentShare(credit, creditAmount.subtract(remainingCap));
                paymentRepository.save(untouched);
                shrinkPaymentToChunk(credit, remainingCap);
                creditAmount = remainingCap;
            }
            applyToSale(credit, saleId, creditAmount);
            paymentRepository.save(credit);
            BigDecimal justApplied = credit.getAppliedAmount() != null ? credit.getAppliedAmount() : BigDecimal.ZERO;
            totalApplied = totalApplied.add(justApplied);
            remainingCap = remainingCap.subtract(justApplied);
            sale = saleRepository.findById(saleId).orElseThrow();
        }
        return totalApplied;
    }

    /**
     * Example: unlinked IN rows summing 300 and a live client balance of -120 give 120. A balance
     * of zero or above gives zero, whatever the unlinked sum.
     */
    @Override
    public BigDecimal getAvailableCreditForClient(Long clientId) {
        BigDecimal unlinkedSum = paymentRepository.findUnlinkedActiveInPaymentsForClient(clientId).stream()
                .map(p -> p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The spendable credit is the net credit (negative balance), never
        // more than the unlinked prepayment amount.
        return unlinkedSum.min(trueSpareCreditForClient(clientId));
    }

    /**
     * Same rule for suppliers: the unlinked OUT sum, capped at the supplier's net credit taken
     * from a negative live balance.
     */
    @Override
    public BigDecimal getAvailableCreditForSupplier(Long supplierId) {
        BigDecimal unlinkedSum = paymentRepository.findUnlinkedActiveOutPaymentsForSupplier(supplierId).stream()
                .map(p -> p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return unlinkedSum.min(trueSpareCreditForSupplier(supplierId));
    }

    /**
     * Retags the supplier's unlinked OUT credit as FX settlement, up to amountToTag, and returns
     * the base amount tagged.
     */
    @Override
    @Transactional
    public BigDecimal markUnlinkedCreditAsFxSettlementForSupplier(Long supplierId, BigDecimal amountToTag) {
        return markUnlinkedCreditAsFxSettlement(
                paymentRepository.findUnlinkedActiveOutPaymentsForSupplier(supplierId), amountToTag);
    }

    /**
     * Client counterpart, working over the client's unlinked IN credit.
     */
    @Override
    @Transactional
    public BigDecimal markUnlinkedCreditAsFxSettlementForClient(Long clientId, BigDecimal amountToTag) {
        return markUnlinkedCreditAsFxSettlement(
                paymentRepository.findUnlinkedActiveInPaymentsForClient(clientId), amountToTag);
    }

    /**
     * Walks the candidates in the given order, retagging whole credits as FX_SETTLEMENT until what
     * remains is within PaymentTolerance.FULLY_PAID_EPSILON of zero. A credit larger than the
     * remaining amount by more than that tolerance is split first, so only the needed part is
     * tagged. Example: remaining 80 and a credit of 100 save an untagged share of 20 and tag 80. A
     * credit that exceeds the remaining amount by no more than the tolerance is tagged whole.
     */
    private BigDecimal markUnlinkedCreditAsFxSettlement(List<Payment> candidates, BigDecimal amountToTag) {
        if (amountToTag == null || amountToTag.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal remaining = amountToTag;
        BigDecimal totalTagged = BigDecimal.ZERO;
        for (Payment credit : candidates) {
            if (remaining.compareTo(PaymentTolerance.FULLY_PAID_EPSILON) <= 0) break;
            BigDecimal creditAmount = credit.getBaseAmount() != null ? credit.getBaseAmount() : BigDecimal.ZERO;
            if (creditAmount.signum() <= 0) continue;
            if (creditAmount.subtract(remaining).compareTo(PaymentTolerance.FULLY_PAID_EPSILON) > 0) {
                // Settlement only covers part of this payment — split off an untagged remainder.
                Payment untouched = spawnPaymentShare(credit, creditAmount.subtract(remaining));
                paymentRepository.save(untouched);
                shrinkPaymentToChunk(credit, remaining);
                creditAmount = remaining;
            }
            // Only the category changes. The credit stays without any sale or purchase link.
            credit.setPaymentCategory(Payment.PaymentCategory.FX_SETTLEMENT);
            paymentRepository.save(credit);
            totalTagged = totalTagged.add(creditAmount);
            remaining = remaining.subtract(creditAmount);
        }
        return totalTagged;
    }

    @Override
    public FxSettlementPreview previewFxSettlementForSupplier(Long supplierId, BigDecimal amountToTag) {
        return previewFxSettlement(
                paymentRepository.findUnlinkedActiveOutPaymentsForSupplier(supplierId), amountToTag);
    }

    @Override
    public FxSettlementPreview previewFxSettlementForClient(Long clientId, BigDecimal amountToTag) {
        return previewFxSettlement(
                paymentRepository.findUnlinkedActiveInPaymentsForClient(clientId), amountToTag);
    }

    /**
     * Works out, without writing anything, what tagging amountToTag would cover in the credits'
     * own currency. It returns null for a non-positive request, for any visited credit with no
     * currency mode, for credits in different modes, or when nothing positive was consumed. The
     * rate reported is the first credit's.
     */
    private FxSettlementPreview previewFxSettlement(List<Payment> candidates, BigDecimal amountToTag) {
        if (amountToTag == null || amountToTag.signum() <= 0) {
            return null;
        }
        BigDecimal remaining = amountToTag;
        String currencyMode = null;
        BigDecimal currencyRate = null;
        BigDecimal totalNative = BigDecimal.ZERO;
        for (Payment credit : candidates) {
            if (remaining.compareTo(PaymentTolerance.FULLY_PAID_EPSILON) <= 0) break;
            BigDecimal creditAmount = credit.getBaseAmount() != null ? credit.getBaseAmount() : BigDecimal.ZERO;
            if (creditAmount.signum() <= 0) continue;
            // A settlement row has one currency + one rate; a missing or mixed
            // source currency gives no preview.
            if (credit.getCurrencyMode() == null) {
                return null;
            }
            if (currencyMode == null) {
                currencyMode = credit.getCurrencyMode();
                currencyRate = credit.getCurrencyRate();
            } else if (!currencyMode.equals(credit.getCurrencyMode())) {
                return null;
            }
            // Example: a credit with base 100 and native total 500, with 40 still to cover,
            // consumes base 40 and native 500 × 40 / 100 = 200. A fully consumed credit
            // contributes its native total unchanged, with no division.
            BigDecimal consumedBase = creditAmount.min(remaining);
            // Consume the same slice of the native amount the base amount represents.
            BigDecimal nativeTotal = credit.getTotalAmount() != null ? credit.getTotalAmount() : creditAmount;
            BigDecimal nativeChunk = consumedBase.compareTo(creditAmount) >= 0
                    ? nativeTotal
                    : nativeTotal.multiply(consumedBase)
                    .divide(creditAmount, 6, java.math.RoundingMode.HALF_UP);
            totalNative = totalNative.add(nativeChunk);
            remaining = remaining.subtract(consumedBase);
        }
        if (currencyMode == null || totalNative.signum() <= 0) {
            return null;
        }
        // Intermediate slices keep six decimals and the total is rounded once, to four.
        return new FxSettlementPreview(currencyMode,
                totalNative.setScale(4, java.math.RoundingMode.HALF_UP), currencyRate);
    }

    /**
     * Net credit is the live balance with its sign flipped when it is below zero; a null, zero or
     * positive balance means no credit. Example: -75 gives 75.
     */
    private BigDecimal trueSpareCreditForClient(Long clientId) {
        BigDecimal liveBalance = clientRepository.computeLiveBalanceForClient(clientId);
        return liveBalance != null && liveBalance.signum() < 0 ? liveBalance.negate() : BigDecimal.ZERO;
    }

    private BigDecimal trueSpareCreditForSupplier(Long supplierId) {
        BigDecimal liveBalance = supplierRepository.computeLiveBalanceForSupplier(supplierId);
        return liveBalance != null && liveBalance.signum() < 0 ? liveBalance.negate() : BigDecimal.ZERO;
    }
    /**
     * Both amounts are rounded to the base currency's display scale before comparing, so a
     * fraction left over from four-decimal arithmetic does not keep an invoice PARTIAL. Example at
     * two decimals: total 100 and paid 99.996 both round to 100.00 and give PAID. The
     * paid-at-or-above-total check comes first, so a zero-total invoice with nothing paid counts
     * as PAID.
     */
    private Sale.PaymentStatus computeStatus(BigDecimal total, BigDecimal paid) {
        int scale = baseCurrencyScale();
        BigDecimal t = (total != null ? total : BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal p = (paid != null ? paid : BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP);
        if (p.compareTo(t) >= 0) {
            return Sale.PaymentStatus.PAID;
        }
        if (p.signum() <= 0) {
            return Sale.PaymentStatus.UNPAID;
        }
        return Sale.PaymentStatus.PARTIAL;
    }

    /**
     * Same rules as computeStatus, returning the purchase's own status enum.
     */
    private Purchase.PaymentStatus computePurchaseStatus(BigDecimal total, BigDecimal paid) {
        int scale = baseCurrencyScale();
        BigDecimal t = (total != null ? total : BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal p = (paid != null ? paid : BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP);
        if (p.compareTo(t) >= 0) {
            return Purchase.PaymentStatus.PAID;
        }
        if (p.signum() <= 0) {
            return Purchase.PaymentStatus.UNPAID;
        }
        return Purchase.PaymentStatus.PARTIAL;
    }

    /**
     * Null becomes zero. Example: 12.34565 becomes 12.3457 under HALF_UP.
     */
    private BigDecimal roundToBaseScale(BigDecimal amount) {
        if (amount == null) return BigDecimal.ZERO;
        // Stored amounts are kept at 4 decimals
        return amount.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Decimal places used for status comparisons: one for the base currency code SYP and two for
     * any other code.
     */
    private int baseCurrencyScale() {
        return switch (clientFeatures.getBaseCurrency()) {
            case "SYP" -> 1;
            default -> 2;
        };
    }

    /**
     * The counter is static, so all instances in the process draw from one sequence. The first
     * increment in a process yields 1 and triggers seeding from the stored row count. With 250
     * payment rows already stored, the first number is REC-00251, and later calls continue from
     * there.
     */
    private synchronized String generateReceiptNumber() {
        long seq = RECEIPT_COUNTER.incrementAndGet();
        if (seq == 1) {
            // First call — seed from DB count so we don't restart from zero on restarts
            long count = paymentRepository.count();
            RECEIPT_COUNTER.set(count + 1);
            seq = count + 1;
        }
        // Example: sequence 7 formats as REC-00007. %05d pads to at least five digits, and larger
        // sequence numbers are printed in full.
        return String.format("REC-%05d", seq);
    }
}
