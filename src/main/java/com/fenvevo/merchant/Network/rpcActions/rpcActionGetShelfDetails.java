/*
 * Builds a get_shelf_details request with no params; its reply is read as an
 * rpcEventGetShelfDetails.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;

import org.json.JSONObject;

/**
 * Asks for the merchant's product shelves.
 */
public class rpcActionGetShelfDetails extends rpcAction {

    public rpcActionGetShelfDetails() {
        super("get_shelf_details");
    }

    /**
     * rpcManager calls this for error replies too, I/O errors included, so getProducts must cope
     * with a missing result.
     */
    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventGetShelfDetails(reply);
    }
}
