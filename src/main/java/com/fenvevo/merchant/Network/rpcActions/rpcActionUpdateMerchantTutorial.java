package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Stores the merchant's progress through the tutorial screens (the screen's params).
 */
public class rpcActionUpdateMerchantTutorial extends rpcAction {

    public rpcActionUpdateMerchantTutorial(Params params) {
        super("update_merchant_tutorial");
        putAll(params);
    }
}
