package com.fenvevo.merchant.Network.rpcActions;

/**
 * Cancels the back end's transaction with the given id.
 */
public class rpcActionCancelCheckout extends rpcAction {

    public rpcActionCancelCheckout(Integer transactionId) {
        super("cancel_checkout");
        put("transaction_id", transactionId);
    }
}
