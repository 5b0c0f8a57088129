package com.landabex.backend.util;

/**
 * Reads a record number (a document id) out of a list-search text.
 *
 * <p>A search counts as a record number when, after trimming and dropping one leading
 * {@code #}, it is made only of digits: {@code "123"}, {@code "#123"} and {@code " # 123 "} all
 * read as 123. Anything else (names, mixed text, a lone {@code #}, a number too large for a
 * Long) is not a record number.
 */
public final class RecordNumberSearch {

    private RecordNumberSearch() {}

    /**
     * Returns the record number the search text holds, or null when it holds none.
     */
    public static Long parse(String search) {
        if (search == null) return null;
        String term = search.trim();
        if (term.startsWith("#")) {
            term = term.substring(1).trim();
        }
        if (term.isEmpty()) return null;
        for (int i = 0; i < term.length(); i++) {
            char c = term.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        try {
            return Long.valueOf(term);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
