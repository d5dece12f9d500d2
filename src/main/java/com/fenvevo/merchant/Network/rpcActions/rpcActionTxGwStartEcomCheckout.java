package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.readerlib.model.ReaderType;

import org.json.JSONObject;

/**
 * Starts the payment of the checkout with the card data a reader read, at the payment back end, which answers
 * with its next step.
 */
public class rpcActionTxGwStartEcomCheckout extends rpcAction {

    public rpcActionTxGwStartEcomCheckout(CheckoutResponseData checkoutResponseData, ReaderType readerType, String cardData) {
        super("txgw_start_ecom_checkout");
        put("checkout_id", checkoutResponseData.getId());
        put("reader_type", readerType);
        put("card_data", cardData);
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventEmvServerResponse(reply);
    }
}
