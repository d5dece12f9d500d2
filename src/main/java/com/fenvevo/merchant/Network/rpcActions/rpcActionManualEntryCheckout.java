package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/**
 * Pays the checkout with a card number typed in by hand (encrypted); the payment back end answers with its next
 * step.
 */
public class rpcActionManualEntryCheckout extends rpcAction {

    public rpcActionManualEntryCheckout(String encryptedPan, CheckoutResponseData checkoutResponseData) {
        super("manual_entry_checkout");
        put("checkout_id", checkoutResponseData.getId());
        put("encrypted_pan", encryptedPan);
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventEmvServerResponse(reply);
    }
}
