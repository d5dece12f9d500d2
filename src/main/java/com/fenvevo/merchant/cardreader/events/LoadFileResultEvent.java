package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * The reader loaded a block of the file being sent.
 */
public class LoadFileResultEvent extends LocalEvent {

    @Override
    public String toString() {
        return "LoadFileResultEvent{}";
    }
}
