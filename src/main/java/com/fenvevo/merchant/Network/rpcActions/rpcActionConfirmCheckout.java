package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.TransactionStatus;

/**
 * Tells the back end how the checkout of a transaction ended (the status's code).
 */
public class rpcActionConfirmCheckout extends rpcAction {

    public rpcActionConfirmCheckout(String transactionId, TransactionStatus status) {
        super("confirm_checkout");
        put("transaction_id", transactionId);
        put("status", status.getCode());
    }
}
