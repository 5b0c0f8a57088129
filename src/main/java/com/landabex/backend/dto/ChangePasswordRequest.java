/*
 * Request body for an admin resetting another user's password; no old password is needed.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class ChangePasswordRequest {
    private String newPassword;
}
