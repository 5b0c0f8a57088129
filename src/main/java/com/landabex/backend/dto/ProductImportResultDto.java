/*
 * Accumulates product-import outcome counts, readable through generated getters but raised only by
 * the increment methods; addError both stores a message and counts it, so the two stay in step.
 */
package com.landabex.backend.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ProductImportResultDto {
    private int created;
    private int skipped;
    private int errors;
    private int recipesLinked;
    private final List<String> errorMessages = new ArrayList<>();

    public void incrementCreated() { created++; }
    public void incrementSkipped() { skipped++; }
    public void incrementRecipesLinked() { recipesLinked++; }
    public void addError(String msg) {
        errorMessages.add(msg);
        errors++;
    }
}
