/*
 * A user account as listed on the user-management page, with its flattened permissions.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UserManagementDto {
    private Long id;
    private String username;
    private String role;
    private List<PermissionDto> permissions;
}
