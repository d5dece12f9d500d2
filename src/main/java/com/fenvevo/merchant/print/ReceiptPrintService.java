/*
 * Static entry points for receipt printing, receipt image caching, print settings and the cash
 * drawer, called with the hosting FragmentActivity where a screen is needed. Every method body
 * here is empty or returns a constant, so nothing is printed, cached or stored. The queries report
 * no printer selected, printing, auto-printing and the cash drawer all off, and a print count of
 * 0, whatever storePreferences was last given.
 */
package com.fenvevo.merchant.print;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

public class ReceiptPrintService {

    // TODO: Implement the printing service.
    public static void printReceiptForTransactionCode(FragmentActivity activity, String transactionCode) {
    }

    public static void cacheReceiptImageForUrls(FragmentActivity activity, Map<String, String> imgUrls) {
    }

    public static void cacheReceiptImageForTransactionCode(FragmentActivity activity, String transactionCode) {
    }

    public static void printReceiptForUrls(FragmentActivity activity, Map<String, String> imgUrls) {
    }

    public static void printReceiptForUrls(FragmentActivity activity, Map<String, String> imgUrls, int print_count) {
    }

    public static void clearCache() {
    }

    public static boolean isPrinterSelected() {
        return false;
    }

    public static boolean isPrintingEnabled() {
        return false;
    }

    public static boolean isAutoPrintingEnabled() {
        return false;
    }

    public static int getReceiptPrintCount() {
        return 0;
    }

    public static boolean isCashDrawerEnabled() {
        return false;
    }

    public static void openCashDrawer(FragmentActivity activity) {
    }

    public static void storePreferences(boolean printingEnabled, boolean autoPrintingEnabled, int receiptPrintCount, boolean cashDrawerEnabled) {
    }
}
