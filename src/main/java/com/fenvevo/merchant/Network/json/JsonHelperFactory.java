package com.fenvevo.merchant.Network.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

public class JsonHelperFactory {

    /**
     * A parser for the back end's JSON: a field such as showScreen is read from "show_screen"; @SerializedName
     * gives the other names.
     */
    public static JsonHelper getParser() {
        return new JsonHelper(new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create());
    }
}
