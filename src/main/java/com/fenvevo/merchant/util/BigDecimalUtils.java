package com.fenvevo.merchant.util;

import java.math.BigDecimal;

/**
 * Comparisons by value, ignoring scale (2.0 equals 2.00), with null as the smallest value.
 */
public class BigDecimalUtils {

    public static int compareTo(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static boolean equals(BigDecimal a, BigDecimal b) {
        return compareTo(a, b) == 0;
    }
}
