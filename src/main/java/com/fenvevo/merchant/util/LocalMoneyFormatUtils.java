package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Amounts as the user sees them: rounded to the local number of decimal places and formatted for the device's locale.
 */
public class LocalMoneyFormatUtils {

    private static final int DECIMAL_PLACES = 2;

    public static int getDecimalPlaces() {
        return DECIMAL_PLACES;
    }

    public static BigDecimal roundAmount(BigDecimal amount) {
        return roundAmount(amount, getDecimalPlaces());
    }

    public static BigDecimal roundAmount(BigDecimal amount, int decimalPlaces) {
        return amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }

    public static String formatAmount(double amount, String currencyCode) {
        return formatAmount(BigDecimal.valueOf(amount), currencyCode);
    }

    /**
     * With a null or unknown currency code the amount is formatted without a currency symbol.
     */
    public static String formatAmount(BigDecimal amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = null;
        if (currencyCode != null) {
            try {
                currency = Currency.getInstance(currencyCode);
            } catch (IllegalArgumentException e) {
                currency = null;
            }
        }
        if (currency != null) {
            format.setCurrency(currency);
        } else {
            format = NumberFormat.getNumberInstance(Locale.getDefault());
        }
        format.setMinimumFractionDigits(getDecimalPlaces());
        format.setMaximumFractionDigits(getDecimalPlaces());
        return format.format(roundAmount(amount));
    }
}
