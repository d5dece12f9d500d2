package com.fenvevo.merchant.Network.json;

import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads the back end's JSON (snake_case keys) into the SDK's models. Get one from {@link JsonHelperFactory}.
 */
public class JsonHelper {

    private final Gson mGson;

    JsonHelper(Gson gson) {
        mGson = gson;
    }

    public <T> T parse(String json, Class<T> type) throws JsonParsingException {
        final T result;
        try {
            result = mGson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new JsonParsingException("Cannot parse " + type.getSimpleName(), e);
        }
        if (result == null) {
            throw new JsonParsingException("No " + type.getSimpleName() + " in empty json", null);
        }
        return result;
    }

    /**
     * Reads a checkout flow's result: its screens, readers, total and messages.
     */
    public RpcResult parseResult(String json) throws JsonParsingException {
        return parse(json, RpcResult.class);
    }
}
