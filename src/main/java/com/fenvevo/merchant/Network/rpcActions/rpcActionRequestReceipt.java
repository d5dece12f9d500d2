package com.fenvevo.merchant.Network.rpcActions;

import java.util.Map;

/**
 * Asks for the receipt of a transaction to be sent to the customer's e-mail address and/or phone; the
 * directive's params go along.
 */
public class rpcActionRequestReceipt extends rpcAction {

    public rpcActionRequestReceipt(Map<String, Object> directiveParams, String transactionCode, String email, String phone) {
        super("request_receipt");
        putAll(directiveParams);
        put("transaction_code", transactionCode);
        put("email", email);
        put("phone", phone);
    }
}
