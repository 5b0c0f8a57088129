/*
 * Holds an Integer width, a logo string and a Boolean print flag; Lombok generates accessors and
 * constructors.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiptSettingsDto {
    private Integer widthMm;
    private String logo;
    private Boolean printWithoutPreview;
}
