package com.fenvevo.merchant.helpers;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Locale;

/**
 * A PIN+ reader found by a Bluetooth Smart scan for readers of one type. Which kind it is comes
 * from the name it advertises: for an Air reader, whether it has a PIN pad ("pin" in the name);
 * for the others, whether it is a CSR, Lite or Wuble reader ("csr", "lite", "wuble").
 */
public class ScannedPinPlusBluetoothDevice {
    private final String mName;
    private final String mAddress;
    private final ReaderType mReaderType;

    public ScannedPinPlusBluetoothDevice(String name, String address, ReaderType readerType) {
        mName = name;
        mAddress = address;
        mReaderType = readerType;
    }

    private boolean nameContains(String part) {
        return mName != null && mName.toLowerCase(Locale.US).contains(part);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public boolean isAirPin() {
        return mReaderType == ReaderType.PINPLUS_AIR && nameContains("pin");
    }

    public boolean isPinPlusCSR() {
        return mReaderType != ReaderType.PINPLUS_AIR && nameContains("csr");
    }

    public boolean isPinPlusLite() {
        return mReaderType != ReaderType.PINPLUS_AIR && nameContains("lite");
    }

    public boolean isPinPlusWuble() {
        return mReaderType != ReaderType.PINPLUS_AIR && nameContains("wuble");
    }

    @Override
    public String toString() {
        return "ScannedPinPlusBluetoothDevice{" +
                "mName='" + mName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mReaderType=" + mReaderType +
                '}';
    }
}
