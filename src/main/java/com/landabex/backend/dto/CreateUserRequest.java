/*
 * Request body for an admin creating a new user account.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CreateUserRequest {
    private String username;
    private String password;
}
