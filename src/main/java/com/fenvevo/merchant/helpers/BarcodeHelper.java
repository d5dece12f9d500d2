package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.OrderModel;

import java.util.regex.Pattern;

/**
 * Checks of scanned or typed parcel barcodes.
 */
public class BarcodeHelper {

    private BarcodeHelper() {
    }

    /**
     * True when the whole barcode matches the pattern.
     */
    public static boolean isValidBarcode(Pattern pattern, String barcode) {
        return barcode != null && pattern.matcher(barcode).matches();
    }

    /**
     * True when an item of the current order already carries the barcode in its title (the title
     * is the barcode, maybe with a suffix).
     */
    public static boolean isBarcodeInOrder(String barcode) {
        final OrderModel order = OrderModel.Instance();
        for (int i = 0; i < order.getCount(); i++) {
            final String title = order.getOrderItem(i).getProduct().getTitle();
            if (title != null && title.startsWith(barcode)) {
                return true;
            }
        }
        return false;
    }
}
