/*
 * Helpers for receipt dialogs. One maps a receipt's tax group to its string resource. The other
 * two decide whether a receipt can be sent electronically: it needs a non-empty customer phone
 * number, a delivery type, a PDF URL, and a delivery channel from the electronic set.
 */
package com.quanenor.terminal.util;

import com.quanenor.common.Receipt;
import com.quanenor.common.enums.DeliveryChannel;
import com.quanenor.common.enums.Group;
import com.quanenor.terminal.R;

public class ReceiptHelper {

    public static int getTaxRateLabel(final Group taxRate) {
        // Any group other than A to G gets the error label. A null group throws
        // NullPointerException, because a switch on an enum rejects null.
        switch (taxRate) {
            case A:
                return R.string.dialog_create_receipt_tax_rate_A;
            case B:
                return R.string.dialog_create_receipt_tax_rate_B;
            case C:
                return R.string.dialog_create_receipt_tax_rate_C;
            case D:
                return R.string.dialog_create_receipt_tax_rate_D;
            case E:
                return R.string.dialog_create_receipt_tax_rate_E;
            case F:
                return R.string.dialog_create_receipt_tax_rate_F;
            case G:
                return R.string.dialog_create_receipt_tax_rate_G;
            default:
                return R.string.dialog_create_receipt_tax_rate_error;
        }
    }

    public static boolean isElectronicDelivery(final DeliveryChannel delivery) {
        // The five listed channels count as electronic delivery, and every other channel returns
        // false.
        switch (delivery) {
            case EMAIL_AND_SMS:
            case EMAIL_OR_SMS:
            case SMS:
            case PAPER_AND_EMAIL_AND_SMS:
            case PAPER_AND_EMAIL_OR_SMS:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDeliverable(final Receipt receipt) {
        // The null checks come before isElectronicDelivery, so its switch never receives a null
        // channel. An empty phone number also blocks delivery.
        return receipt.getCustomerPhoneNumber() != null &&
                !receipt.getCustomerPhoneNumber().isEmpty() &&
                receipt.getDeliveryType() != null &&
                receipt.getPdfUrl() != null &&
                isElectronicDelivery(receipt.getDeliveryType());
    }
}
