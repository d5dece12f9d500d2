package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Asks for a receipt of a transaction by email or text message; the params hold the transaction
 * code and the customer's address or phone.
 */
public class SendRequestReceiptEvent extends DynamicCheckoutEvent {
    private final Params mParams;

    public SendRequestReceiptEvent(Directive directive, Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}
