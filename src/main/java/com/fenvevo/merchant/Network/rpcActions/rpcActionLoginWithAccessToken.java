package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

import org.json.JSONObject;

/**
 * Logs in with an access token that the calling app was given; the reply is a login.
 */
public class rpcActionLoginWithAccessToken extends rpcAction {

    public rpcActionLoginWithAccessToken(String accessToken) {
        super("login_with_access_token");
        put("access_token", accessToken);
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventLogin(reply);
    }
}
