package com.fenvevo.merchant.Models;

/**
 * The downloaded content of one firmware file and of its signature.
 */
public class FirmwareBytes {
    private final byte[] mFirmware;
    private final byte[] mSignature;

    public FirmwareBytes(byte[] firmware, byte[] signature) {
        mFirmware = firmware;
        mSignature = signature;
    }

    public byte[] getFirmware() {
        return mFirmware;
    }

    public byte[] getSignature() {
        return mSignature;
    }
}
