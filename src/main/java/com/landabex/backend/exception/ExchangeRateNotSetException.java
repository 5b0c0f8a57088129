/*
 * Carries one fixed message and no fields. Because it is unchecked and annotated with
 * @ResponseStatus, Spring MVC answers any handler that lets it escape with 400 Bad Request.
 */
package com.landabex.backend.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when an amount in another currency is recorded before an admin has
 * set the shop's exchange rate in Settings. Maps to a 400 response.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ExchangeRateNotSetException extends RuntimeException {

    /**
     * Takes no arguments, so every instance carries the same user-facing text.
     */
    public ExchangeRateNotSetException() {
        super("No exchange rate is set for this shop — an admin must set it in Settings before recording an amount in another currency.");
    }
}
