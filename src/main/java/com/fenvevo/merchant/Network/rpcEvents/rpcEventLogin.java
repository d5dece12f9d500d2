package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * The reply to a login: the merchant's details plus the session's "access_token".
 */
public class rpcEventLogin extends rpcEventGetDetails {

    public rpcEventLogin(JSONObject reply) {
        super(reply);
    }

    public String getAccessToken() {
        return jsonUtil.getString(result(), "access_token", null);
    }
}
