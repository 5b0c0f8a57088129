/*
 * One alert in the notification bell: its type (OUT_OF_STOCK, EXPIRED, CRITICAL, WARNING, SOON),
 * the product name as title, a short detail line, a colour hint, the page link to open and a
 * small JSON payload identifying the product (and batch).
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationItemDto {
    private String type;
    private String title;
    private String previewDetails;
    private String color; // red / yellow / blue
    private String actionUrl;
    /** JSON text, e.g. {"productId":5,"productName":"..."} */
    private String payload;
}
