/*
 * Carries only the directive and the handler; no field of this event identifies the running Stone
 * checkout.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Cancels the running Stone checkout on the gateway.
 */
public class SendTxGwStoneCancelCheckoutRequestEvent extends DynamicCheckoutEvent {

    public SendTxGwStoneCancelCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
