/*
 * One reason an edit to a sale was refused: the line it concerns (null for a new line), the
 * product name, a machine-readable code such as INSUFFICIENT_STOCK, and a readable message.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SaleEditIssueDto {
    private Long itemId;
    private String productName;
    private String code;
    private String message;
}
