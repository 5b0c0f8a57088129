package com.landabex.backend.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a sale cannot be edited at all; carries a machine-readable code
 * (the same codes as the sale's editable-blocked reason) next to the message.
 * Maps to a 409 response.
 */
@ResponseStatus(HttpStatus.CONFLICT)
public class SaleEditBlockedException extends RuntimeException {

    private final String code;

    public SaleEditBlockedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
