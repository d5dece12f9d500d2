package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Sends the card application the user selected; the directive carries the selection.
 */
public class SendAppSelectionEvent extends PaymentEvent {

    public SendAppSelectionEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
