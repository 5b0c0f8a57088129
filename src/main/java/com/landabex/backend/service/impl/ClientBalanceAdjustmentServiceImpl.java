/*
 * Records manual adjustments to a client's balance. With a sale id, create() writes off that
 * active sale's remaining debt as a credit and marks the sale paid. Without one, it posts the
 * requested amount in the requested direction. The amount is converted to the base currency before
 * it is stored. For unlinked FX differences, PaymentService supplies the display values and is
 * told to mark matching unlinked credit. Each posting publishes BalanceAdjustmentPostedEvent with
 * the saved id and returns the client's live balance recomputed afterwards. The listing returns no
 * balance.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.BalanceAdjustmentPostedEvent;
import com.landabex.backend.dto.ClientBalanceAdjustmentDto;
import com.landabex.backend.dto.ClientBalanceAdjustmentRequest;
import com.landabex.backend.dto.FxSettlementPreview;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.service.PaymentService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ClientBalanceAdjustmentServiceImpl {

    private final ClientRepository clientRepository;
    private final ClientBalanceAdjustmentRepository adjustmentRepository;
    private final SaleRepository saleRepository;
    private final ApplicationEventPublisher eventPublisher;
    private final MoneyConversionService moneyConversionService;
    private final PaymentService paymentService;

    /**
     * Threshold for sale write-offs: a remaining debt at or below 0.0001 counts as already
     * settled.
     */
    private static final java.math.BigDecimal MIN_WRITE_OFF =
            new java.math.BigDecimal("0.0001");

    /**
     * {@code saleId} berilsa, ACTIVE sotuvning qolgan qarzi kredit bilan yopiladi (CREDIT_MEMO yoki
     * FX_DIFFERENCE). Aks holda so'rovdagi summa bo'yicha korreksiya yoziladi.
     */
    @Transactional
    public ClientBalanceAdjustmentDto create(Long clientId, ClientBalanceAdjustmentRequest req) {
        // Soft-deleted clients are treated as not found.
        Client client = clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));

        java.math.BigDecimal amount = req.getAmount();
        com.landabex.backend.entity.ClientBalanceAdjustment.Direction direction = req.getDirection();
        com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType type = req.getType();
        String currencyMode = req.getCurrencyMode();
        java.math.BigDecimal currencyRate = req.getCurrencyRate();

        // A null sale marks the unlinked path; the display, cash-refund, sale-update and
        // FX-marking steps below all branch on it.
        Sale sale = null;
        if (req.getSaleId() != null) {
            sale = saleRepository.findById(req.getSaleId())
                    .orElseThrow(() -> new ResourceNotFoundException("Sale not found: " + req.getSaleId()));
            // The sale must belong to the client in the path, or the write-off would credit
            // another client's debt.
            if (sale.getClient() == null || !clientId.equals(sale.getClient().getId())) {
                throw new IllegalArgumentException(
                        "Sale " + req.getSaleId() + " does not belong to client " + clientId);
            }
            if (sale.getStatus() != Sale.SaleStatus.ACTIVE) {
                throw new IllegalArgumentException("Sale " + req.getSaleId() + " is not ACTIVE");
            }
            // A null paid amount counts as zero; for example, base 100 with paid 40 leaves 60,
            // which replaces whatever amount the request carried.
            java.math.BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : java.math.BigDecimal.ZERO;
            java.math.BigDecimal remaining = sale.getBaseAmount().subtract(paid);
            // For example, a remaining 0.00005 or a negative overpayment is rejected rather than
            // written off.
            if (remaining.compareTo(MIN_WRITE_OFF) <= 0) {
                throw new IllegalArgumentException("Sale " + req.getSaleId()
                        + " has no remaining balance to write off");
            }
            amount = remaining;
            direction = com.landabex.backend.entity.ClientBalanceAdjustment.Direction.CREDIT;
            // The direction is forced to CREDIT, and only FX_DIFFERENCE survives as a requested
            // type; CORRECTION or any other type becomes CREDIT_MEMO.
            type = (req.getType() == com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE)
                    ? com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE
                    : com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.CREDIT_MEMO;
            // Mode and rate are cleared because the remaining amount is already in base terms, so
            // the conversion below gets no currency details.
            currencyMode = null;
            currencyRate = null;
        }

        // These checks run after the sale override, so the request's own amount, direction and
        // type only matter when no sale id is given.
        if (amount == null || amount.compareTo(java.math.BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        if (direction == null) {
            throw new IllegalArgumentException("Direction is required");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type is required");
        }

        // The stored amount is the base amount, while the display fields below keep the amount,
        // mode and rate as entered.
        BigDecimal baseAmount =
                moneyConversionService.toBaseAmount(amount, currencyMode, currencyRate);

        String displayCurrencyMode = currencyMode;
        java.math.BigDecimal displayAmount = amount;
        java.math.BigDecimal displayCurrencyRate = currencyRate;
        // For an unlinked FX difference, the display values come from the settlement preview when
        // one exists; a null preview keeps the entered values.
        if (sale == null && type == com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) {
            FxSettlementPreview preview =
                    paymentService.previewFxSettlementForClient(clientId, baseAmount);
            if (preview != null) {
                displayCurrencyMode = preview.currencyMode();
                displayAmount = preview.displayAmount();
                displayCurrencyRate = preview.currencyRate();
            }
        }

        com.landabex.backend.entity.ClientBalanceAdjustment adj =
                new com.landabex.backend.entity.ClientBalanceAdjustment();
        adj.setClient(client);
        adj.setAmount(baseAmount);
        adj.setDisplayAmount(displayAmount);
        adj.setDirection(direction);
        adj.setType(type);
        adj.setNote(req.getNote());
        adj.setCurrencyMode(displayCurrencyMode);
        adj.setCurrencyRate(displayCurrencyRate);
        adj.setSaleId(sale != null ? sale.getId() : null);
        // The flag is TRUE only for a requested, unlinked CORRECTION DEBIT; in every other case it
        // is null rather than false.
        adj.setCashRefund(Boolean.TRUE.equals(req.getCashRefund())
                && sale == null
                && type == com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.CORRECTION
                && direction == com.landabex.backend.entity.ClientBalanceAdjustment.Direction.DEBIT
                ? Boolean.TRUE : null);
        // A missing effective date defaults to the server's current date.
        adj.setEffectiveDate(req.getEffectiveDate() != null ? req.getEffectiveDate() : LocalDate.now());
        com.landabex.backend.entity.ClientBalanceAdjustment saved = adjustmentRepository.save(adj);

        // This runs after the adjustment is saved and within the same transaction, so a failure
        // here rolls back both.
        if (sale != null) {
            // Sotuvni to'liq qoplangan deb belgilaymiz (paid_amount = base_amount, PAID).
            sale.setPaidAmount(sale.getBaseAmount());
            sale.setPaymentStatus(Sale.PaymentStatus.PAID);
            saleRepository.save(sale);
        }
        // Receives the same base amount that was stored, so the credit marked matches the posted
        // difference.
        if (sale == null && type == com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) {
            paymentService.markUnlinkedCreditAsFxSettlementForClient(clientId, baseAmount);
        }

        // The event carries the generated id, so it must follow the save.
        eventPublisher.publishEvent(new BalanceAdjustmentPostedEvent(this, saved.getId()));

        // Computed last so the balance includes this adjustment and the sale update.
        BigDecimal balanceAfter = clientRepository.computeLiveBalanceForClient(clientId);
        return toDto(saved, client, balanceAfter);
    }

    /**
     * Sof valyuta kursi farqi (sotuvga bog'lanmagan) korreksiyasini yozadi.
     */
    @Transactional
    public ClientBalanceAdjustmentDto postPlainFxDifferenceReversal(
            Long clientId,
            BigDecimal baseAmount,
            com.landabex.backend.entity.ClientBalanceAdjustment.Direction direction,
            String currencyMode,
            String note) {
        // Unlike create(), this does no checks on amount or direction, and posts no sale link or
        // cash-refund flag. It uses the base amount as the display amount, a rate of 1 and today's
        // date.
        Client client = clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));
        com.landabex.backend.entity.ClientBalanceAdjustment adj =
                new com.landabex.backend.entity.ClientBalanceAdjustment();
        adj.setClient(client);
        adj.setAmount(baseAmount);
        adj.setDisplayAmount(baseAmount);
        adj.setDirection(direction);
        adj.setType(com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE);
        adj.setNote(note);
        adj.setCurrencyMode(currencyMode);
        adj.setCurrencyRate(java.math.BigDecimal.ONE);
        adj.setEffectiveDate(LocalDate.now());
        com.landabex.backend.entity.ClientBalanceAdjustment saved = adjustmentRepository.save(adj);
        eventPublisher.publishEvent(new BalanceAdjustmentPostedEvent(this, saved.getId()));
        BigDecimal balanceAfter = clientRepository.computeLiveBalanceForClient(clientId);
        return toDto(saved, client, balanceAfter);
    }

    /**
     * Listed items are ordered by effective date, then creation time, newest first, and carry a
     * null balanceAfter.
     */
    @Transactional(readOnly = true)
    public List<ClientBalanceAdjustmentDto> findByClient(Long clientId) {
        // Verify client exists (soft-deleted bo'lsa ham istisno).
        clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));
        return adjustmentRepository
                .findByClientIdOrderByEffectiveDateDescCreatedAtDesc(clientId)
                .stream().map(a -> toDto(a, a.getClient(), null)).collect(Collectors.toList());
    }

    /**
     * The client is passed in separately so create() can reuse the instance it already loaded;
     * balanceAfter is copied as given.
     */
    private static ClientBalanceAdjustmentDto toDto(
            com.landabex.backend.entity.ClientBalanceAdjustment a, Client client, BigDecimal balanceAfter) {
        return ClientBalanceAdjustmentDto.builder()
                .id(a.getId())
                .clientId(client.getId())
                .clientName(client.getName())
                .amount(a.getAmount())
                .direction(a.getDirection())
                .type(a.getType())
                .note(a.getNote())
                .effectiveDate(a.getEffectiveDate())
                .createdAt(a.getCreatedAt())
                .currencyMode(a.getCurrencyMode())
                .currencyRate(a.getCurrencyRate())
                .displayAmount(a.getDisplayAmount())
                .balanceAfter(balanceAfter)
                .saleId(a.getSaleId())
                .build();
    }
}
