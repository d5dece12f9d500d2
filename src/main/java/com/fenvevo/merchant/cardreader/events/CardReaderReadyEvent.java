/*
 * Wraps one CardReaderDevice in a LocalEvent. The reference is kept as given in a final field, so
 * each subscriber reaches the same device object through getDevice and sees it printed by
 * toString.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * A detected reader has started and is ready to take commands.
 */
public class CardReaderReadyEvent extends LocalEvent {
    protected final CardReaderDevice mDevice;

    public CardReaderReadyEvent(CardReaderDevice device) {
        mDevice = device;
    }

    public CardReaderDevice getDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        return "CardReaderReadyEvent{" +
                "mDevice=" + mDevice +
                '}';
    }
}
