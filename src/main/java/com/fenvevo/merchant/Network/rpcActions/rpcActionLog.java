package com.fenvevo.merchant.Network.rpcActions;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Sends one log entry to the back end: a message, or structured details (e.g. identifier, message, transport).
 */
public class rpcActionLog extends rpcAction {

    public rpcActionLog(String message) {
        super("log");
        put("message", message);
    }

    public rpcActionLog(JSONObject details) {
        super("log");
        final Iterator<String> keys = details.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            put(key, details.opt(key));
        }
    }
}
