/*
 * Carries the signature params as a payment request with no directive, so getDirective returns
 * null unless setDirective is called.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Sends the cardholder's signature, held in the params.
 */
public class SendSignatureEvent extends PaymentEvent {
    private final Params mParams;

    /**
     * The params are kept as given.
     */
    public SendSignatureEvent(Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(null, handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}
