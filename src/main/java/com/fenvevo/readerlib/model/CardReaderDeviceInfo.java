package com.fenvevo.readerlib.model;

/**
 * What a reader tells about itself: its firmware version, as text ("1.2.2.8") and as the number
 * its version bytes make (0x01020208), and its serial number.
 */
public class CardReaderDeviceInfo {

    private final String mFirmwareVersion;
    private final int mFirmwareVersionInt;
    private final String mSerialNumber;

    public CardReaderDeviceInfo(String firmwareVersion, int firmwareVersionInt, String serialNumber) {
        mFirmwareVersion = firmwareVersion;
        mFirmwareVersionInt = firmwareVersionInt;
        mSerialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public int getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "CardReaderDeviceInfo{" +
                "mFirmwareVersion='" + mFirmwareVersion + '\'' +
                ", mFirmwareVersionInt=" + mFirmwareVersionInt +
                ", mSerialNumber='" + mSerialNumber + '\'' +
                '}';
    }
}
