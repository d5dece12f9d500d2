/*
 * Static helpers that lower a price total by a discount, or restore a discounted total, where the
 * discount is either a percentage or a fixed amount chosen by DiscountType.valueType. Each apply
 * path has a matching revert path that reverses it, and the percentage paths round to two
 * decimals.
 */
package com.quanenor.terminal.util;

import com.quanenor.terminal.types.DiscountType;

public class DiscountCalculator {

    public static double applyDiscount(double total, double baseDiscount, double percent) {
        // The result is rounded to a whole number, not to cents. For example, total 100,
        // baseDiscount 10 and percent 5 gives 100 - 10 - 5 = 85.
        return Math.round(total - baseDiscount - ((percent / 100) * total));
    }

    public static double applyDiscountType(double total, DiscountType discountType) {
        if (discountType == null) {
            return total;
        }

        // A valueType of 0 or 1 is treated as a percentage, and any other value as a fixed amount.
        // revertDiscountType uses the same split, so the two stay symmetric.
        switch (discountType.valueType) {
            case 1:
            case 0:
                return applyPercent(total, discountType.value);
            default:
                return applyAmount(total, discountType.value);
        }
    }

    private static double applyPercent(double total, double percent) {
        if (percent == 0 || total == 0) {
            return total;
        }

        // Multiplying by 100, rounding, then dividing by 100.0 keeps two decimals. For example,
        // 59.99 at 10% is 53.991, which becomes 53.99.
        total = Math.round((total - ((percent / 100) * total)) * 100) / 100.0;

        return total;
    }

    public static double revertDiscountType(double total, DiscountType discountType) {
        if (discountType == null) {
            return total;
        }

        switch (discountType.valueType) {
            case 1:
            case 0:
                return revertPercent(total, discountType.value);
            default:
                return revertAmount(total, discountType.value);
        }
    }

    private static double revertPercent(double total, double percent) {
        if (percent == 0 || total == 0) {
            return total;
        }

        // Dividing by (1 - percent/100) reverses applyPercent. For example, 53.99 / 0.9 =
        // 59.9888…, which rounds back to 59.99.
        total = Math.round((total / (1 - ((percent / 100)))) * 100) / 100.0;

        return total;
    }

    private static double applyAmount(double total, double amount) {
        if (amount == 0 || total == 0) {
            return total;
        }

        total = total - amount;
        // An amount larger than the total clamps the result to 0 instead of going negative.
        if(total < 0) {
            return 0;
        }
        return total;
    }

    private static double revertAmount(double total, double amount) {
        // A total of 0 is returned unchanged, so a total that applyAmount clamped to zero stays
        // zero here.
        if (amount == 0 || total == 0) {
            return total;
        }

        total = total + amount;
        if(total < 0) {
            return 0;
        }
        return total;
    }
}
