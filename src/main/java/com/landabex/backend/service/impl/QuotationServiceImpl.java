/*
 * Creates, lists, reads, changes the status of and deletes quotations. Creation copies the request
 * fields and links a client and products by id when they are found. It computes each line total as
 * unit price times quantity and stores their sum as the quotation total. Reads go through toDto,
 * which also derives a reference number, while paged lists use toSummaryDto, which drops the
 * items.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.CreateQuotationDto;
import com.landabex.backend.dto.CreateQuotationItemDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.QuotationDto;
import com.landabex.backend.dto.QuotationItemDto;
import com.landabex.backend.entity.Quotation;
import com.landabex.backend.entity.QuotationItem;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.QuotationRepository;
import com.landabex.backend.service.QuotationService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class QuotationServiceImpl implements QuotationService {

    private final QuotationRepository quotationRepository;
    private final ClientRepository clientRepository;
    private final ProductRepository productRepository;

    @Override
    @Transactional
    public QuotationDto create(CreateQuotationDto req) {
        Quotation q = new Quotation();

        // Only non-deleted clients are matched; an unknown or deleted id is ignored and leaves the
        // client unset.
        if (req.getClientId() != null) {
            clientRepository.findByIdAndDeletedFalse(req.getClientId())
                    .ifPresent(q::setClient);
        }

        // Explicit client name takes priority; fall back to the linked client's name; then null
        String resolvedName = (req.getClientName() != null && !req.getClientName().isBlank())
                ? req.getClientName()
                : (q.getClient() != null ? q.getClient().getName() : null);
        // Example: a blank name "  " with a linked client uses the client's name; no name and no
        // client stores null.
        q.setClientName(resolvedName);
        q.setClientPhone(req.getClientPhone());

        q.setValidityDate(req.getValidityDate());
        q.setNotes(req.getNotes());
        // Missing currency mode defaults to "USD" and missing rate to 1.
        q.setCurrencyMode(req.getCurrencyMode() != null ? req.getCurrencyMode() : "USD");
        // The rate passes through a double, and BigDecimal.valueOf uses its shortest decimal
        // string, so 89.5 stays 89.5 but precision beyond a double is lost.
        q.setCurrencyRate(req.getCurrencyRate() != null
                ? BigDecimal.valueOf(req.getCurrencyRate().doubleValue())
                : BigDecimal.ONE);

        // Running total: lines of 3 × 2.50 = 7.50 and 1 × 10 = 10 give 17.50. A null unit price or
        // quantity makes multiply throw and aborts the whole creation.
        BigDecimal total = BigDecimal.ZERO;
        for (CreateQuotationItemDto itemReq : req.getItems()) {
            QuotationItem item = new QuotationItem();
            item.setQuotation(q);
            // An unknown product id is ignored; the line still keeps its description and prices.
            if (itemReq.getProductId() != null) {
                productRepository.findById(itemReq.getProductId()).ifPresent(item::setProduct);
            }
            item.setDescription(itemReq.getDescription());
            item.setQuantity(itemReq.getQuantity());
            item.setUnitPrice(itemReq.getUnitPrice());
            BigDecimal lineTotal = itemReq.getUnitPrice().multiply(itemReq.getQuantity());
            item.setTotalPrice(lineTotal);
            total = total.add(lineTotal);
            // Each item points back to the quotation (set above) and is added to its item list
            // before the single save below.
            q.getItems().add(item);
        }
        q.setTotalAmount(total);
        return toDto(quotationRepository.save(q));
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<QuotationDto> findAll(String statusStr, String search, int page, int size) {
        // The status string is matched case-insensitively; an unrecognised value is dropped, so
        // null is passed just as when no status is given.
        Quotation.QuotationStatus status = null;
        if (statusStr != null && !statusStr.isBlank()) {
            try {
                status = Quotation.QuotationStatus.valueOf(statusStr.toUpperCase());
            } catch (IllegalArgumentException ignored) {}
        }
        // A blank search is passed as null so it is treated like no search term.
        Page<Quotation> result =
                quotationRepository.findFiltered(
                        status,
                        (search != null && !search.isBlank()) ? search : null,
                        PageRequest.of(page, size));

        List<QuotationDto> content = result.getContent().stream()
                .map(this::toSummaryDto)
                .collect(Collectors.toList());
        // Page and size echo the request, while totals and first/last flags come from the
        // repository page.
        return new PaginatedResponse<>(content, page, size,
                result.getTotalElements(), result.getTotalPages(),
                result.isFirst(), result.isLast());
    }

    @Override
    @Transactional(readOnly = true)
    public QuotationDto findById(Long id) {
        return toDto(find(id));
    }

    @Override
    @Transactional
    public QuotationDto updateStatus(Long id, String newStatus) {
        Quotation q = find(id);
        try {
            // Unlike findAll, an invalid status here throws; a null status string fails at
            // toUpperCase.
            q.setStatus(Quotation.QuotationStatus.valueOf(newStatus.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid status: " + newStatus);
        }
        return toDto(quotationRepository.save(q));
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // find throws first when the id is unknown, so delete never gets a missing entity.
        quotationRepository.delete(find(id));
    }

    private Quotation find(Long id) {
        return quotationRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Quotation not found: " + id));
    }

    private QuotationDto toDto(Quotation q) {
        QuotationDto dto = new QuotationDto();
        dto.setId(q.getId());
        // The id is zero-padded to four digits but never cut: id 7 gives "Q-0007", and id 12345
        // gives "Q-12345".
        dto.setReferenceNumber("Q-" + String.format("%04d", q.getId()));
        if (q.getClient() != null) dto.setClientId(q.getClient().getId());
        dto.setClientName(q.getClientName());
        dto.setClientPhone(q.getClientPhone());
        dto.setValidityDate(q.getValidityDate());
        dto.setNotes(q.getNotes());
        // Requires a non-null status on the entity, or name() throws.
        dto.setStatus(q.getStatus().name());
        dto.setCurrencyMode(q.getCurrencyMode());
        dto.setCurrencyRate(q.getCurrencyRate());
        dto.setTotalAmount(q.getTotalAmount());
        dto.setCreatedAt(q.getCreatedAt());
        dto.setUpdatedAt(q.getUpdatedAt());
        if (q.getItems() != null) {
            dto.setItems(q.getItems().stream().map(this::toItemDto).collect(Collectors.toList()));
        }
        return dto;
    }

    /** Slim DTO for list views — items excluded from the response. */
    private QuotationDto toSummaryDto(Quotation q) {
        // Items are still mapped by toDto and then discarded, so the list view pays for that
        // mapping.
        QuotationDto dto = toDto(q);
        dto.setItems(null);
        return dto;
    }

    private QuotationItemDto toItemDto(QuotationItem item) {
        QuotationItemDto dto = new QuotationItemDto();
        dto.setId(item.getId());
        // Product id and name stay unset for free-text lines with no linked product.
        if (item.getProduct() != null) {
            dto.setProductId(item.getProduct().getId());
            dto.setProductName(item.getProduct().getName());
        }
        dto.setDescription(item.getDescription());
        dto.setQuantity(item.getQuantity());
        dto.setUnitPrice(item.getUnitPrice());
        dto.setTotalPrice(item.getTotalPrice());
        return dto;
    }
}
