/*
 * Compares two references so that two nulls count as equal and a single null never does.
 */
package com.Zenrilin.newsongs;

/**
 * Null-safe equality.
 */
final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
