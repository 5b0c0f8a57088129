/*
 * One permission as shown on the user-management page: its key and Arabic label.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PermissionDto {
    private Long id;
    private String key;
    private String arTranslation;
}
