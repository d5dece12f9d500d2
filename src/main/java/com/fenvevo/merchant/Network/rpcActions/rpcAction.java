package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.serverdriven.model.Params;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One JSON-RPC request: a method name and its named params, sent by rpcManager to getUrl(). Its reply becomes the
 * event that createEvent() builds.
 */
public class rpcAction {

    private final String mMethod;
    private final JSONObject mParams = new JSONObject();
    private String mUrl;

    /**
     * The URL starts as the back end's JSON-RPC address (CoreState.getApiTriangleUrl()); a directive's
     * endpoint replaces it through setUrl().
     */
    public rpcAction(String method) {
        mMethod = method;
        mUrl = CoreState.getApiTriangleUrl();
    }

    public String getMethod() {
        return mMethod;
    }

    public JSONObject getParams() {
        return mParams;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Sets one param; a null value leaves it out. Maps and collections become JSON objects and arrays, and other
     * objects than numbers, booleans and strings their toString(), e.g. an enum its name.
     */
    protected final void put(String key, Object value) {
        putInto(mParams, key, value);
    }

    /**
     * Sets one member of a JSON object, as put() does.
     */
    protected static void putInto(JSONObject json, String key, Object value) {
        if (value == null) {
            return;
        }
        final Object wrapped = JSONObject.wrap(value);
        try {
            json.put(key, wrapped != null ? wrapped : value.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid value for " + key, e);
        }
    }

    /**
     * Sets each entry of the map as a param, under its own key.
     */
    protected final void putAll(Map<String, Object> values) {
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets each of the params as a param, under its (lower-case) key.
     */
    protected final void putAll(Params params) {
        if (params != null) {
            for (String key : params.getKeys()) {
                put(key, params.get(key));
            }
        }
    }

    /**
     * The params as one JSON object; null when there are none.
     */
    protected static JSONObject toJson(Params params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (String key : params.getKeys()) {
            putInto(json, key, params.get(key));
        }
        return json;
    }

    /**
     * The request as sent: {"jsonrpc": "2.0", "id": id, "method": ..., "params": {...}}.
     */
    public JSONObject toJson(int id) {
        final JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", "2.0");
            request.put("id", id);
            request.put("method", mMethod);
            request.put("params", mParams);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return request;
    }

    /**
     * The event for this action's reply (a JSON-RPC response object, with "result" or "error"); the subclasses
     * whose replies carry more than that return their own event class.
     */
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEvent(reply);
    }
}
