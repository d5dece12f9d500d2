/*
 * Pairs the checkout to be paid with a card number that is already encrypted when it arrives. This
 * event only carries the string, and the handler receives the server's answer.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Pays the given checkout with a card number typed in by hand, sent encrypted.
 */
public class SendManualEntryRequestEvent extends DynamicCheckoutEvent {
    private final String mEncryptedPan;
    private final CheckoutResponseData mCheckoutResponseData;

    /**
     * Both values are stored as given, and no encryption or check happens here.
     */
    public SendManualEntryRequestEvent(Directive directive, String encryptedPan, CheckoutResponseData checkoutResponseData,
                                       RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mEncryptedPan = encryptedPan;
        mCheckoutResponseData = checkoutResponseData;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }

    public String getEncryptedPan() {
        return mEncryptedPan;
    }
}
