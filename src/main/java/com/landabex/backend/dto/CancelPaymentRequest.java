/*
 * Request body for cancelling a payment-like record, carrying the reason given.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CancelPaymentRequest {
    private String reason;
}
