/*
 * Unchecked exception with only a message; if it escapes a controller unhandled, Spring MVC
 * answers with HTTP 400.
 */
package com.landabex.backend.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class CircularDependencyException extends RuntimeException {

    public CircularDependencyException(String message) {
        super(message);
    }
}
