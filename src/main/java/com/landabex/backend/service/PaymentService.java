package com.landabex.backend.service;

import com.landabex.backend.dto.CreatePaymentDto;
import com.landabex.backend.dto.FxSettlementPreview;
import com.landabex.backend.dto.GeneralDepositDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.PaymentDto;
import com.landabex.backend.dto.PaymentSummaryDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PaymentService {

    PaymentDto recordPayment(CreatePaymentDto dto, String createdBy);

    PaymentDto recordGeneralDeposit(GeneralDepositDto dto, String createdBy);

    void createUnlinkedCreditForClient(Long clientId, BigDecimal amount,
                                       String currency, BigDecimal rate, String note);

    List<PaymentDto> getPaymentsForClient(Long clientId);

    List<PaymentDto> getPaymentsForSupplier(Long supplierId);

    PaymentDto getPaymentById(Long paymentId);

    List<PaymentDto> getPaymentsForSale(Long saleId);

    List<PaymentDto> getPaymentsForPurchase(Long purchaseId);

    PaymentDto unlink(Long paymentId);

    PaymentDto cancel(Long paymentId, String reason, String performedBy);

    PaginatedResponse<PaymentDto> search(int page, int size, LocalDate from, LocalDate to,
                                         Long clientId, Long supplierId, String type,
                                         String status, String category, String search);

    /** Aggregate figures for the same filter set as {@link #search}. */
    PaymentSummaryDto searchSummary(LocalDate from, LocalDate to, Long clientId, Long supplierId,
                                    String type, String status, String category, String search);

    BigDecimal applyAvailableCreditToPurchase(Long purchaseId);

    BigDecimal applyAvailableCreditToSale(Long saleId);

    /** Total unlinked credit available for this client. */
    BigDecimal getAvailableCreditForClient(Long clientId);

    /** Supplier counterpart of {@link #getAvailableCreditForClient}. */
    BigDecimal getAvailableCreditForSupplier(Long supplierId);

    /**
     * Supplier counterpart of {@link #markUnlinkedCreditAsFxSettlementForClient}.
     * Returns the total base amount marked.
     */
    BigDecimal markUnlinkedCreditAsFxSettlementForSupplier(Long supplierId, BigDecimal maxAmount);

    /**
     * Marks the client's unlinked credit as FX settlement, up to
     * {@code maxAmount}. Returns the total base amount marked.
     */
    BigDecimal markUnlinkedCreditAsFxSettlementForClient(Long clientId, BigDecimal maxAmount);

    /**
     * Preview of what {@link #markUnlinkedCreditAsFxSettlementForClient} would
     * do for the given amount, without writing anything.
     */
    FxSettlementPreview previewFxSettlementForClient(Long clientId, BigDecimal maxAmount);

    /** Supplier-side mirror of {@link #previewFxSettlementForClient}. */
    FxSettlementPreview previewFxSettlementForSupplier(Long supplierId, BigDecimal maxAmount);
}
