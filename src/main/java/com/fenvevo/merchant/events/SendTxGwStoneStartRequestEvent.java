/*
 * Has the same shape as the Adyen start request: the checkout to be paid beside the directive and
 * the handler, which receives the gateway's answer.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Starts a Stone checkout on the gateway for the given checkout.
 */
public class SendTxGwStoneStartRequestEvent extends DynamicCheckoutEvent {
    private final CheckoutResponseData mCheckoutResponseData;

    /**
     * The checkout data is kept as given, so a null value reaches getCheckoutResponseData
     * unchanged.
     */
    public SendTxGwStoneStartRequestEvent(Directive directive, CheckoutResponseData checkoutResponseData,
            RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mCheckoutResponseData = checkoutResponseData;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }
}
