package com.landabex.backend.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts the loosely typed values of native-query rows (SQLite hands back Integer, Long,
 * Double, String or BigDecimal for the same column) to the Java types the services work with.
 */
public final class DbUtil {

    private DbUtil() {}

    /** The value as a BigDecimal, or null when it is null or blank. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) return null;
        if (value instanceof BigDecimal d) return d;
        if (value instanceof BigInteger i) return new BigDecimal(i);
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number n) return BigDecimal.valueOf(n.longValue());
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The value as a BigDecimal, or zero when it is null or blank. */
    public static BigDecimal toDecimalOrZero(Object value) {
        BigDecimal d = toDecimal(value);
        return d != null ? d : BigDecimal.ZERO;
    }

    /** The value as a Long, or null when it is null or blank. */
    public static Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Number n) return n.longValue();
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }
}
