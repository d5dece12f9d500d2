package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.model.PinPlusReaderError;

/**
 * The answer to one PIN+ command sent with a callback of its own.
 */
public interface OnReaderResponse {

    void onError(PinPlusReaderError error);

    void onResult(byte[] bytes);
}
