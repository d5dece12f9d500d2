package com.fenvevo.merchant.Models;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.List;
import java.util.UUID;

/**
 * The merchant's product catalogue, by product id. It is refilled from each shelf details reply
 * (UserModel.fetchUserShelves) while its listeners are registered.
 */
public class ProductShelvesModel extends EntitiesContainer<kcProduct> {

    private final String mEventListenerKey = UUID.randomUUID().toString();

    /**
     * An error reply leaves the products as they are.
     */
    @Override
    public void onEvent(kcEvent event) {
        if (!(event instanceof rpcEventGetShelfDetails) || ((rpcEventGetShelfDetails) event).isError()) {
            return;
        }
        try {
            List<kcProduct> products = ((rpcEventGetShelfDetails) event).getProducts();
            mEntities.clear();
            for (kcProduct product : products) {
                addEntity(product);
            }
        } catch (JsonParsingException e) {
            Log.e("Cannot read the shelf details", e);
        }
    }

    @Override
    public void registerListeners() {
        rpcManager.Instance().addListener(mEventListenerKey, this, rpcEventGetShelfDetails.class);
    }

    @Override
    public void unRegisterListeners() {
        rpcManager.Instance().rmvListener(mEventListenerKey);
    }
}
