package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * One step of a card transaction sent to the payment back end (e.g. the reader's responses, a cancel, the chosen
 * application, the signature): the given method and params. The back end answers with its next step.
 */
public class rpcActionEmv extends rpcAction {

    public rpcActionEmv(String method, JSONObject params) {
        super(method);
        if (params != null) {
            final Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                put(key, params.opt(key));
            }
        }
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventEmvServerResponse(reply);
    }
}
