package com.landabex.backend.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the services' refusals into JSON answers: the exceptions that carry details for the
 * client (shortage, edit issues, amount to resolve, ...) hand them on, and the plain
 * IllegalArgumentException / IllegalStateException refusals become 400 / 409, and the services'
 * plain RuntimeException refusals 400, with their message. Exceptions with their own
 * {@code @ResponseStatus} keep it.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(InsufficientStockException.class)
    public ResponseEntity<Map<String, Object>> insufficientStock(InsufficientStockException e) {
        Map<String, Object> body = body(e);
        body.put("productId", e.getProductId());
        body.put("productName", e.getProductName());
        body.put("available", e.getAvailable());
        body.put("baseUnit", e.getBaseUnit());
        body.put("ingredientName", e.getIngredientName());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }

    @ExceptionHandler(SaleEditRejectedException.class)
    public ResponseEntity<Map<String, Object>> saleEditRejected(SaleEditRejectedException e) {
        Map<String, Object> body = body(e);
        body.put("issues", e.getIssues());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    @ExceptionHandler(PurchaseEditRejectedException.class)
    public ResponseEntity<Map<String, Object>> purchaseEditRejected(PurchaseEditRejectedException e) {
        Map<String, Object> body = body(e);
        body.put("issues", e.getIssues());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    @ExceptionHandler(CashResolutionRequiredException.class)
    public ResponseEntity<Map<String, Object>> cashResolutionRequired(CashResolutionRequiredException e) {
        Map<String, Object> body = body(e);
        body.put("amount", e.getAmount());
        body.put("creditEligible", e.isCreditEligible());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    @ExceptionHandler(CategoryHasStockedProductsBlocksDeletionException.class)
    public ResponseEntity<Map<String, Object>> categoryHasStock(CategoryHasStockedProductsBlocksDeletionException e) {
        Map<String, Object> body = body(e);
        body.put("affectedProductCount", e.getAffectedProductCount());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    @ExceptionHandler(OpeningStockCorrectionRejectedException.class)
    public ResponseEntity<Map<String, Object>> openingStockRejected(OpeningStockCorrectionRejectedException e) {
        Map<String, Object> body = body(e);
        body.put("reason", e.getReason());
        body.put("productName", e.getProductName());
        body.put("onHand", e.getOnHand());
        body.put("openingQuantity", e.getOpeningQuantity());
        body.put("impliedOpening", e.getImpliedOpening());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> illegalArgument(IllegalArgumentException e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body(e));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> illegalState(IllegalStateException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(e));
    }

    /**
     * The services refuse with a plain RuntimeException and a message meant for the user (not
     * found, already cancelled, ...). Only that exact class is answered here; every subclass
     * without a handler above goes on to Spring's own handling (its @ResponseStatus, security).
     */
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<Map<String, Object>> refused(RuntimeException e) {
        if (e.getClass() != RuntimeException.class) {
            throw e;
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body(e));
    }

    private static Map<String, Object> body(RuntimeException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", e.getMessage());
        return body;
    }
}
