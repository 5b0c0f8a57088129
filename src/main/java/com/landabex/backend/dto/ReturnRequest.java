/*
 * Request body for returning items of a sale: the sale lines and quantities to return.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.Data;

@Data
public class ReturnRequest {
    private List<ReturnItemRequest> items;
}
