package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * Reader detection ended without a device.
 */
public class CardReaderNotFoundEvent extends LocalEvent {

    @Override
    public String toString() {
        return "CardReaderNotFoundEvent{}";
    }
}
