/*
 * Unchecked exception with only a message; if it escapes a controller unhandled, Spring MVC
 * answers with HTTP 404.
 */
package com.landabex.backend.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
