package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * The reader is prepared to receive a file.
 */
public class PrepareFileLoadResultEvent extends LocalEvent {

    @Override
    public String toString() {
        return "PrepareFileLoadResultEvent{}";
    }
}
