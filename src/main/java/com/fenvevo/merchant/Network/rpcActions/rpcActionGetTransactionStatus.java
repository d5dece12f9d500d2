package com.fenvevo.merchant.Network.rpcActions;

/**
 * Asks for the status of the transaction with the app's unique id for it.
 */
public class rpcActionGetTransactionStatus extends rpcAction {

    public rpcActionGetTransactionStatus(String clientUniqueTransactionId) {
        super("get_transaction_status");
        put("client_unique_transaction_id", clientUniqueTransactionId);
    }
}
