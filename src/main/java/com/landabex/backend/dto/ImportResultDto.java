/*
 * Tallies an import run: callers bump created or skipped per record, and addError stores a message
 * and counts it; with only getters, counts change just through these methods.
 */
package com.landabex.backend.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ImportResultDto {

    private int created;
    private int skipped;
    private int errors;
    private final List<String> errorMessages = new ArrayList<>();

    public void incrementCreated() { created++; }

    public void incrementSkipped() { skipped++; }

    /** Records the message and counts it as an error. */
    public void addError(String msg) {
        errorMessages.add(msg);
        errors++;
    }
}
