package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * The reply to a logout; it carries nothing beyond success or error.
 */
public class rpcEventLogout extends rpcEvent {

    public rpcEventLogout(JSONObject reply) {
        super(reply);
    }
}
