/*
 * Generic holder for one page of list results plus its paging counters; Lombok generates the
 * accessors and both the empty and all-fields constructors.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Standard paginated response wrapper for list endpoints.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaginatedResponse<T> {
    private List<T> content;
    private int page;
    private int size;
    private long totalElements;
    private int totalPages;
    private boolean first;
    private boolean last;
}
