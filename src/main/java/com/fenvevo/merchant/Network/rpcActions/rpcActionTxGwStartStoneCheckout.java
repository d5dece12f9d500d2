package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/**
 * Starts the payment of the checkout on a Stone reader at the payment back end, which answers with its next step.
 */
public class rpcActionTxGwStartStoneCheckout extends rpcAction {

    public rpcActionTxGwStartStoneCheckout(CheckoutResponseData checkoutResponseData) {
        super("txgw_start_stone_checkout");
        put("checkout_id", checkoutResponseData.getId());
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventEmvServerResponse(reply);
    }
}
