/*
 * Adds the transaction id and the status it ended with to the directive and handler kept by
 * DynamicCheckoutEvent, the two values this confirmation reports.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Confirms to the server how the checkout of a transaction ended.
 */
public class ConfirmCheckoutRequestEvent extends DynamicCheckoutEvent {
    private final String mTransactionId;
    private final TransactionStatus mStatus;

    /**
     * The directive goes to the base class unchanged and can still be replaced later through
     * setDirective.
     */
    public ConfirmCheckoutRequestEvent(Directive directive, String transactionId, TransactionStatus status,
                                       RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mTransactionId = transactionId;
        mStatus = status;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }

    public String getTransactionId() {
        return mTransactionId;
    }
}
