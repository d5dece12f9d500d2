package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/**
 * Cancels the current order's checkout (its gateway transaction id) on a Stone reader at the payment back end.
 */
public class rpcActionTxGwCancelStoneCheckoutRequest extends rpcAction {

    public rpcActionTxGwCancelStoneCheckoutRequest() {
        super("txgw_cancel_stone_checkout");
        put("checkout_id", OrderModel.Instance().getTxGatewayTransactionId());
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventEmvServerResponse(reply);
    }
}
