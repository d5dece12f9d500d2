package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

import org.json.JSONObject;

public class LogUtils {

    /**
     * Sends the message to the back end as a log action.
     */
    public static void sendLogToBackend(String message) {
        rpcManager.Instance().postAction(new rpcActionLog(message));
    }

    /**
     * Sends structured details (each member a param) to the back end as a log action.
     */
    public static void sendLogToBackend(JSONObject details) {
        rpcManager.Instance().postAction(new rpcActionLog(details));
    }
}
