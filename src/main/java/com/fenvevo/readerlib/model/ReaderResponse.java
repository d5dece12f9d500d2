package com.fenvevo.readerlib.model;

import android.util.Base64;

import java.util.Arrays;

/**
 * One answer of a reader, as the bytes it sent. The back end takes it as Base64.
 */
public class ReaderResponse {

    private final byte[] mBytes;

    public ReaderResponse(byte[] bytes) {
        mBytes = bytes;
    }

    public String getBase64String() {
        return mBytes == null ? null : Base64.encodeToString(mBytes, Base64.NO_WRAP);
    }

    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public String toString() {
        return "ReaderResponse{" +
                "mBytes=" + Arrays.toString(mBytes) +
                '}';
    }
}
