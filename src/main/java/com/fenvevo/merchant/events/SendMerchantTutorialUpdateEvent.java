/*
 * Carries the tutorial progress as params, beside the directive that says where the request goes
 * and the handler that takes the answer.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Sends the merchant's progress through the tutorial screens.
 */
public class SendMerchantTutorialUpdateEvent extends DynamicCheckoutEvent {
    private final Params mParams;

    /**
     * The params are stored as given.
     */
    public SendMerchantTutorialUpdateEvent(Directive directive, Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}
