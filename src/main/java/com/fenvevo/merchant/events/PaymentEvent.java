package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Base for the requests of a card transaction that the reader's flow sends to the server, one at a
 * time, each answered through its handler.
 */
public abstract class PaymentEvent extends DynamicCheckoutEvent {

    protected PaymentEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
