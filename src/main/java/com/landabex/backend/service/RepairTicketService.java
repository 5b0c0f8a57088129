/*
 * Contract for repair tickets: create and edit from request objects, a filtered paged list, status
 * changes, deletion, aggregate stats and a printable receipt per ticket.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateRepairTicketRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.RepairReceiptDto;
import com.landabex.backend.dto.RepairStatsDto;
import com.landabex.backend.dto.RepairTicketDto;
import com.landabex.backend.dto.UpdateRepairTicketRequest;

import java.time.LocalDate;

public interface RepairTicketService {

    RepairTicketDto create(CreateRepairTicketRequest request);

    /**
     * Filters come in as raw values: status as text, a from/to date pair, free-text search and a
     * nullable Boolean overdue flag that callers may leave unset; page and size pick the slice.
     */
    PaginatedResponse<RepairTicketDto> list(String status,
                                            LocalDate from, LocalDate to,
                                            String search, Boolean overdue, int page, int size);

    RepairTicketDto get(Long id);

    RepairTicketDto update(Long id, UpdateRepairTicketRequest request);

    RepairTicketDto setStatus(Long id, String status);

    void delete(Long id);

    RepairStatsDto stats();

    RepairReceiptDto receipt(Long id);
}
