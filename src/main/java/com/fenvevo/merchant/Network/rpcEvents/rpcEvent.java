package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import org.json.JSONObject;

/**
 * The reply to one rpcAction: the JSON-RPC response object, with either "result" or
 * "error": {"code", "message", "data": {"message"}}. A request that never got a reply (no connection,
 * timeout) is an error too, with isIOError() true.
 */
public class rpcEvent extends kcEvent {

    private final JSONObject mJson;
    private boolean mIOError;

    public rpcEvent(JSONObject reply) {
        mJson = reply != null ? reply : new JSONObject();
    }

    @Override
    public EventType getType() {
        return EventType.kEventType_network;
    }

    public JSONObject jsonObject() {
        return mJson;
    }

    /**
     * The "result" member, or null for an error.
     */
    protected JSONObject result() {
        return mJson.optJSONObject("result");
    }

    public boolean isError() {
        return mIOError || !mJson.isNull("error");
    }

    public boolean isIOError() {
        return mIOError;
    }

    /**
     * Marks this event as the reply to a request that failed on the way (rpcManager sets it).
     */
    public void setIOError(boolean ioError) {
        mIOError = ioError;
    }

    /**
     * The error's code, 0 when there is none.
     */
    public int getErrorCode() {
        final JSONObject error = mJson.optJSONObject("error");
        return error != null ? error.optInt("code", 0) : 0;
    }

    /**
     * The error's "data.message", else its "message"; "" when there is no error.
     */
    public String getPrintableErrorMessage() {
        return jsonUtil.getString(mJson, "error.data.message", jsonUtil.getString(mJson, "error.message", ""));
    }

    /**
     * The "result" member as JSON text, or null when there is none.
     */
    public String getResultString() {
        final Object result = mJson.opt("result");
        return result == null || result == JSONObject.NULL ? null : result.toString();
    }

    /**
     * The transaction the reply is about: the result's "transaction_id", else the error's "data.transaction_id";
     * null without one.
     */
    public String getTransactionId() {
        return jsonUtil.getString(mJson, "result.transaction_id", jsonUtil.getString(mJson, "error.data.transaction_id", null));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mJson;
    }
}
