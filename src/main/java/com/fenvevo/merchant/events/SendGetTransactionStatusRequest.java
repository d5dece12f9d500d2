package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Asks the server for the status of the order's transaction.
 */
public class SendGetTransactionStatusRequest extends DynamicCheckoutEvent {

    public SendGetTransactionStatusRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
