package com.fenvevo.merchant.Network.json;

/**
 * A JSON text that could not be read into the expected model.
 */
public class JsonParsingException extends Exception {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
