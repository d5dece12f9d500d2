/*
 * Adds the checkout to be paid to the directive and handler of DynamicCheckoutEvent. The
 * directive's api and endpoint decide where the start request goes.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Starts an Adyen checkout on the gateway for the given checkout.
 */
public class SendTxGwAdyenStartRequestEvent extends DynamicCheckoutEvent {
    private final CheckoutResponseData mCheckoutResponseData;

    /**
     * The checkout data is stored as given, without checks.
     */
    public SendTxGwAdyenStartRequestEvent(Directive directive, CheckoutResponseData checkoutResponseData,
            RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mCheckoutResponseData = checkoutResponseData;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }
}
