package com.landabex.backend.dto;

import lombok.Data;

/**
 * A DTO for a user to change their own password.
 */
@Data
public class SelfChangePasswordRequest {
    private String currentPassword;
    private String newPassword;
}
