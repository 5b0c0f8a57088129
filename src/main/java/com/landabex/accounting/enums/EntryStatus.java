package com.landabex.accounting.enums;

/**
 * Status of a journal entry: posted, or reversed.
 */
public enum EntryStatus {
    POSTED,
    REVERSED
}
