package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;

import org.json.JSONObject;

import java.util.Map;

/**
 * Changes merchant settings (name to new value); the reply holds the merchant's updated details.
 */
public class rpcActionUpdateSettings extends rpcAction {

    public rpcActionUpdateSettings(Map<String, Object> settings) {
        super("update_settings");
        putAll(settings);
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventGetDetails(reply);
    }
}
