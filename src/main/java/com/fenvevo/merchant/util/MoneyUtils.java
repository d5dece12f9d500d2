package com.fenvevo.merchant.util;

import java.math.BigDecimal;

public class MoneyUtils {

    /**
     * @param netPrice the price without VAT
     * @param vatRate  the rate as a fraction, e.g. 0.19
     * @return netPrice * (1 + vatRate), unrounded
     */
    public static BigDecimal calculateGrossPrice(BigDecimal netPrice, BigDecimal vatRate) {
        return netPrice.multiply(BigDecimal.ONE.add(vatRate));
    }
}
