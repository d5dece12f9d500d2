package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Amounts and rates as the back end writes them: plain decimal strings with a '.' separator and no grouping.
 */
public class BackendMoneyFormatUtils {

    /**
     * A missing value counts as zero.
     */
    public static BigDecimal asBigDecimal(String value) {
        if (value == null || value.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value);
    }

    public static double asDouble(String value) {
        return asBigDecimal(value).doubleValue();
    }

    public static double toDouble(Integer value) {
        return value == null ? 0.0d : value.doubleValue();
    }

    /**
     * A new formatter each call (NumberFormat is not thread-safe): 5 fraction digits, e.g. 12.5 gives "12.50000".
     */
    public static NumberFormat getStandard5DigitNF() {
        DecimalFormat format = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(false);
        return format;
    }
}
