package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/**
 * Keeps the transaction a server answer reports (its result's "transaction") in the current order.
 */
public class TransactionHelper {

    private TransactionHelper() {
    }

    /**
     * An answer without a transaction leaves the order's transaction as it is.
     */
    public static void storeTransactionInfo(rpcEvent event) {
        final JSONObject result = event.jsonObject().optJSONObject("result");
        final JSONObject transaction = result != null ? result.optJSONObject("transaction") : null;
        if (transaction == null) {
            return;
        }
        try {
            OrderModel.Instance().setTransaction(JsonHelperFactory.getParser().parse(transaction.toString(), Transaction.class));
        } catch (JsonParsingException e) {
            Log.e("Cannot read the transaction of the server answer", e);
        }
    }
}
