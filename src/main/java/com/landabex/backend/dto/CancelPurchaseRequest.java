/*
 * Request body for cancelling a purchase, with one nullable backdate flag.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CancelPurchaseRequest {
    private Boolean backdateToOriginal;
}
