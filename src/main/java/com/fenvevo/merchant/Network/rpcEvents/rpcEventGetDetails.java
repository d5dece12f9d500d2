package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/**
 * A reply whose result is the merchant's details (business, settings, user, checkout preferences, data).
 */
public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JSONObject reply) {
        super(reply);
    }

    public UserDetails getUserDetails() throws JsonParsingException {
        return JsonHelperFactory.getParser().parse(getResultString(), UserDetails.class);
    }
}
