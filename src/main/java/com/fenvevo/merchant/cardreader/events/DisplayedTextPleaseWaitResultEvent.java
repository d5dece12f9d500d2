package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * The reader shows the "please wait" text.
 */
public class DisplayedTextPleaseWaitResultEvent extends LocalEvent {

    @Override
    public String toString() {
        return "DisplayedTextPleaseWaitResultEvent{}";
    }
}
