/*
 * Adds nothing to DynamicCheckoutEvent. The directive and the handler are the whole request, and
 * no field names the transaction being cancelled.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Cancels the checkout of the order's current transaction.
 */
public class SendCancelCheckoutRequest extends DynamicCheckoutEvent {

    public SendCancelCheckoutRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
