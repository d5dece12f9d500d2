package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/**
 * The reply to a checkout: its result describes the checkout the back end opened.
 */
public class rpcEventCheckout extends rpcEvent {

    public rpcEventCheckout(JSONObject reply) {
        super(reply);
    }

    /**
     * Throws IllegalStateException when the result can't be read.
     */
    public CheckoutResponseData getCheckoutResponseData() {
        try {
            return JsonHelperFactory.getParser().parse(getResultString(), CheckoutResponseData.class);
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Cannot read the checkout response", e);
        }
    }
}
