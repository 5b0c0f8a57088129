/*
 * Contract for quotations: create, a paged list filtered by status text and search text, lookup,
 * status change and deletion by Long id.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateQuotationDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.QuotationDto;

public interface QuotationService {
    QuotationDto create(CreateQuotationDto dto);
    PaginatedResponse<QuotationDto> findAll(String statusStr, String search, int page, int size);
    QuotationDto findById(Long id);
    QuotationDto updateStatus(Long id, String status);
    void delete(Long id);
}
