/*
 * Carries a category id, brand hint and already-used string list; Lombok @Data supplies accessors.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.Data;

@Data
public class SkuRequest {
    private Long categoryId;
    private String brandHint;
    private List<String> alreadyUsed;
}
