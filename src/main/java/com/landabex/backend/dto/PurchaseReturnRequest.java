/*
 * Request body for returning items of a purchase to its supplier: the lines and quantities to
 * return and the reason, stored as the return document's notes.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.Data;

@Data
public class PurchaseReturnRequest {
    private List<PurchaseReturnItemRequest> items;
    private String reason;
}
