/*
 * Handles repair tickets from intake to delivery. This covers creation as a numbered RECEIVED
 * ticket, edits, status changes that stamp completion and delivery times, soft deletion with an
 * audit record, filtered paging, dashboard counts and a receipt view. Each single-ticket operation
 * loads through find, which skips deleted tickets, so a deleted ticket looks absent to get,
 * update, setStatus, delete and receipt. create and update share applyEditableFields and then fill
 * in a blank currency mode with the packaged base currency and a null rate with one. The overdue
 * flag on each DTO is computed in memory by isOverdue, using the same status set the repository
 * uses for its overdue queries.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateRepairTicketRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.RepairReceiptDto;
import com.landabex.backend.dto.RepairStatsDto;
import com.landabex.backend.dto.RepairTicketDto;
import com.landabex.backend.dto.UpdateRepairTicketRequest;
import com.landabex.backend.entity.RepairTicket;
import com.landabex.backend.entity.RepairTicket.RepairStatus;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.RepairTicketRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.RepairTicketService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RepairTicketServiceImpl implements RepairTicketService {

    private final RepairTicketRepository repository;
    private final AuditService auditService;
    private final PackagedClientFeatures clientFeatures;

    @Override
    @Transactional
    public RepairTicketDto create(final CreateRepairTicketRequest req) {
        final RepairTicket t = new RepairTicket();
        // The ticket number comes from a repository query inside this transaction; how it is
        // derived is up to that query.
        t.setTicketNumber(repository.findNextTicketNumber());
        t.setStatus(RepairTicket.RepairStatus.RECEIVED);
        t.setReceivedAt(LocalDateTime.now());
        // Every editable field is copied as given, nulls included, before the currency defaults
        // below run.
        applyEditableFields(t, req.getCustomerName(), req.getCustomerPhone(),
                req.getDeviceBrand(), req.getDeviceModel(), req.getDeviceSerial(),
                req.getReportedFault(), req.getAccessories(), req.getConditionNotes(),
                req.getEstimatedCost(), req.getDepositAmount(), req.getCurrencyMode(),
                req.getCurrencyRate(), req.getTechnician(), req.getPromisedAt());
        // The defaults run after copying, so a request without currency info is stored in the base
        // currency at rate 1.
        if (t.getCurrencyMode() == null || t.getCurrencyMode().isBlank()) {
            t.setCurrencyMode(clientFeatures.getBaseCurrency());
        }
        if (t.getCurrencyRate() == null) {
            t.setCurrencyRate(java.math.BigDecimal.ONE);
        }
        return toDto(repository.save(t));
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<RepairTicketDto> list(final String status,
                                                    final LocalDate from,
                                                    final LocalDate to,
                                                    final String search,
                                                    final Boolean overdue,
                                                    final int page,
                                                    final int size) {
        // An unrecognised status such as "broken" becomes null and so drops the status filter
        // instead of failing, unlike setStatus, which throws.
        final RepairStatus statusFilter = parseStatusOrNull(status);
        final LocalDateTime fromTs = from != null ? from.atStartOfDay() : null;
        // The upper bound is midnight at the start of the day after `to`, so tickets received at
        // any time on the `to` day are included.
        final LocalDateTime toTs = to != null ? to.plusDays(1).atStartOfDay() : null;
        // The search text is trimmed, and blank text disables the search filter.
        final String searchFilter = (search == null || search.isBlank()) ? null : search.trim();
        final boolean overdueOnly = Boolean.TRUE.equals(overdue);

        // Today's date and OVERDUE_STATUSES are passed so the query can apply the overdue-only
        // filter. PageRequest.of needs a zero-based page of at least 0 and a size of at least 1,
        // or it throws IllegalArgumentException.
        final Page<RepairTicket> result = repository.findFiltered(
                statusFilter, fromTs, toTs, searchFilter, overdueOnly,
                LocalDate.now(), RepairTicketRepository.OVERDUE_STATUSES,
                PageRequest.of(page, size));

        final List<RepairTicketDto> content = result.getContent().stream()
                .map(this::toDto).collect(Collectors.toList());
        // The response echoes the requested page and size, while the totals and first/last flags
        // come from the query result.
        return new PaginatedResponse<>(content, page, size,
                result.getTotalElements(), result.getTotalPages(),
                result.isFirst(), result.isLast());
    }

    @Override
    @Transactional(readOnly = true)
    public RepairTicketDto get(final Long id) {
        return toDto(find(id));
    }

    @Override
    @Transactional
    public RepairTicketDto update(final Long id, final UpdateRepairTicketRequest req) {
        final RepairTicket t = find(id);
        // This is a full replacement, not a patch: any editable field missing from the request is
        // overwritten with null.
        applyEditableFields(t, req.getCustomerName(), req.getCustomerPhone(),
                req.getDeviceBrand(), req.getDeviceModel(), req.getDeviceSerial(),
                req.getReportedFault(), req.getAccessories(), req.getConditionNotes(),
                req.getEstimatedCost(), req.getDepositAmount(), req.getCurrencyMode(),
                req.getCurrencyRate(), req.getTechnician(), req.getPromisedAt());
        if (t.getCurrencyMode() == null || t.getCurrencyMode().isBlank()) {
            t.setCurrencyMode(clientFeatures.getBaseCurrency());
        }
        if (t.getCurrencyRate() == null) {
            t.setCurrencyRate(java.math.BigDecimal.ONE);
        }
        // Diagnosis notes and work done can be set only through update, and they are overwritten
        // the same way, null included.
        t.setDiagnosisNotes(req.getDiagnosisNotes());
        t.setWorkDone(req.getWorkDone());
        return toDto(repository.save(t));
    }

    @Override
    @Transactional
    public RepairTicketDto setStatus(final Long id, final String status) {
        final RepairTicket t = find(id);
        final RepairStatus next;
        try {
            // The input is trimmed and upper-cased, so " ready " maps to READY. A null status
            // becomes "", which valueOf rejects, so it gets the same error message.
            next = RepairStatus.valueOf(status == null ? "" : status.trim().toUpperCase());
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid repair status: " + status);
        }
        // Each timestamp is set only the first time its status is reached. A ticket moved READY →
        // IN_PROGRESS → READY keeps its first completion time. No transition order is enforced, so
        // any status may follow any other.
        if (next == RepairStatus.READY && t.getCompletedAt() == null) {
            t.setCompletedAt(LocalDateTime.now());
        }
        if (next == RepairStatus.DELIVERED && t.getDeliveredAt() == null) {
            t.setDeliveredAt(LocalDateTime.now());
        }
        t.setStatus(next);
        return toDto(repository.save(t));
    }

    @Override
    @Transactional
    public void delete(final Long id) {
        // This is a soft delete: the row stays with the deleted flag set, and later lookups
        // through find treat it as not found. The audit record is written in the same transaction.
        final RepairTicket t = find(id);
        t.setDeleted(true);
        repository.save(t);
        auditService.record("RepairTicket", id, "REPAIR_DELETE");
    }

    @Override
    @Transactional(readOnly = true)
    public RepairStatsDto stats() {
        final RepairStatsDto dto = new RepairStatsDto();
        // Per-status counts use queries that exclude deleted tickets.
        dto.setReceived(repository.countByStatusAndDeletedFalse(RepairStatus.RECEIVED));
        dto.setInProgress(repository.countByStatusAndDeletedFalse(RepairStatus.IN_PROGRESS));
        dto.setWaitingParts(repository.countByStatusAndDeletedFalse(RepairStatus.WAITING_PARTS));
        dto.setReady(repository.countByStatusAndDeletedFalse(RepairStatus.READY));
        dto.setDelivered(repository.countByStatusAndDeletedFalse(RepairStatus.DELIVERED));
        // The open total and the overdue count come from separate queries over the repository's
        // status sets, with today's date as the overdue cutoff.
        dto.setTotalOpen(repository.countByStatusIn(RepairTicketRepository.OPEN_STATUSES));
        dto.setOverdue(repository.countOverdue(LocalDate.now(), RepairTicketRepository.OVERDUE_STATUSES));
        // The delivery window runs from midnight on the first day of this month to midnight on the
        // first day of next month.
        final LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);
        dto.setDeliveredThisMonth(repository.countDeliveredBetween(
                firstOfMonth.atStartOfDay(), firstOfMonth.plusMonths(1).atStartOfDay()));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public RepairReceiptDto receipt(final Long id) {
        // The receipt copies only intake and customer-facing fields; status, rate, diagnosis and
        // work notes are left out.
        final RepairTicket t = find(id);
        final RepairReceiptDto dto = new RepairReceiptDto();
        dto.setTicketNumber(t.getTicketNumber());
        dto.setReceivedAt(t.getReceivedAt());
        dto.setCustomerName(t.getCustomerName());
        dto.setCustomerPhone(t.getCustomerPhone());
        dto.setDeviceBrand(t.getDeviceBrand());
        dto.setDeviceModel(t.getDeviceModel());
        dto.setDeviceSerial(t.getDeviceSerial());
        dto.setReportedFault(t.getReportedFault());
        dto.setAccessories(t.getAccessories());
        dto.setConditionNotes(t.getConditionNotes());
        dto.setEstimatedCost(t.getEstimatedCost());
        dto.setDepositAmount(t.getDepositAmount());
        dto.setCurrencyMode(t.getCurrencyMode());
        dto.setPromisedAt(t.getPromisedAt());
        dto.setTechnician(t.getTechnician());
        return dto;
    }

    /**
     * This is the shared lookup for single-ticket operations. A missing or deleted id throws
     * ResourceNotFoundException, which names the id.
     */
    private RepairTicket find(final Long id) {
        return repository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Repair ticket not found: " + id));
    }

    /**
     * This is the lenient parse used for filtering: null, blank or unknown input yields null,
     * meaning no status filter.
     */
    private RepairStatus parseStatusOrNull(final String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        try {
            return RepairStatus.valueOf(status.trim().toUpperCase());
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Each argument is written to the ticket unchanged, with no null checks, so callers decide
     * which defaults to apply afterwards.
     */
    private void applyEditableFields(final RepairTicket t,
                                     final String customerName,
                                     final String customerPhone,
                                     final String deviceBrand,
                                     final String deviceModel,
                                     final String deviceSerial,
                                     final String reportedFault,
                                     final String accessories,
                                     final String conditionNotes,
                                     final java.math.BigDecimal estimatedCost,
                                     final java.math.BigDecimal depositAmount,
                                     final String currencyMode,
                                     final java.math.BigDecimal currencyRate,
                                     final String technician,
                                     final LocalDate promisedAt) {
        t.setCustomerName(customerName);
        t.setCustomerPhone(customerPhone);
        t.setDeviceBrand(deviceBrand);
        t.setDeviceModel(deviceModel);
        t.setDeviceSerial(deviceSerial);
        t.setReportedFault(reportedFault);
        t.setAccessories(accessories);
        t.setConditionNotes(conditionNotes);
        t.setEstimatedCost(estimatedCost);
        t.setDepositAmount(depositAmount);
        t.setCurrencyMode(currencyMode);
        t.setCurrencyRate(currencyRate);
        t.setTechnician(technician);
        t.setPromisedAt(promisedAt);
    }

    private RepairTicketDto toDto(final RepairTicket t) {
        final RepairTicketDto dto = new RepairTicketDto();
        dto.setId(t.getId());
        dto.setTicketNumber(t.getTicketNumber());
        dto.setCustomerName(t.getCustomerName());
        dto.setCustomerPhone(t.getCustomerPhone());
        dto.setDeviceBrand(t.getDeviceBrand());
        dto.setDeviceModel(t.getDeviceModel());
        dto.setDeviceSerial(t.getDeviceSerial());
        dto.setReportedFault(t.getReportedFault());
        dto.setAccessories(t.getAccessories());
        dto.setConditionNotes(t.getConditionNotes());
        dto.setEstimatedCost(t.getEstimatedCost());
        dto.setDepositAmount(t.getDepositAmount());
        dto.setCurrencyMode(t.getCurrencyMode());
        dto.setCurrencyRate(t.getCurrencyRate());
        dto.setTechnician(t.getTechnician());
        dto.setDiagnosisNotes(t.getDiagnosisNotes());
        dto.setWorkDone(t.getWorkDone());
        // The status is exposed as the enum constant name, or null if the ticket has no status.
        dto.setStatus(t.getStatus() != null ? t.getStatus().name() : null);
        dto.setReceivedAt(t.getReceivedAt());
        dto.setPromisedAt(t.getPromisedAt());
        dto.setCompletedAt(t.getCompletedAt());
        dto.setDeliveredAt(t.getDeliveredAt());
        dto.setCreatedAt(t.getCreatedAt());
        dto.setUpdatedAt(t.getUpdatedAt());
        dto.setOverdue(isOverdue(t));
        return dto;
    }

    /**
     * A ticket due today is not overdue, because isBefore is strict. A ticket with no promised
     * date is never overdue, and neither is one whose status is outside OVERDUE_STATUSES.
     */
    private boolean isOverdue(final RepairTicket t) {
        return t.getPromisedAt() != null
                && t.getPromisedAt().isBefore(LocalDate.now())
                && RepairTicketRepository.OVERDUE_STATUSES.contains(t.getStatus());
    }
}
