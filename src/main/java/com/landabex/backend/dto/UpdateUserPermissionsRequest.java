/*
 * Request body replacing a user's whole permission set with the given permission ids.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.Data;

@Data
public class UpdateUserPermissionsRequest {
    private List<Long> permissionIds;
}
