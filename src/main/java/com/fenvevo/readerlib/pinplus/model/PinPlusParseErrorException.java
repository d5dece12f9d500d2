package com.fenvevo.readerlib.pinplus.model;

/**
 * Bytes from a PIN+ reader that don't parse, e.g. device info read while the reader is in
 * protected mode. getData holds the bytes when known.
 */
public class PinPlusParseErrorException extends RuntimeException {

    private final byte[] mData;

    public PinPlusParseErrorException(String message) {
        this(message, null);
    }

    public PinPlusParseErrorException(String message, byte[] data) {
        super(message);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
