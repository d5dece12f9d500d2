package com.fenvevo.merchant.events;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * The outcome of connecting a PIN+ reader, with the reader's info on success (null otherwise).
 */
public class PinPlusConnectionResultEvent extends PinPlusResultEvent {
    private final CardReaderDeviceInfo mCardReaderDeviceInfo;

    public PinPlusConnectionResultEvent(Result result, CardReaderDeviceInfo cardReaderDeviceInfo) {
        super(result);
        mCardReaderDeviceInfo = cardReaderDeviceInfo;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }
}
