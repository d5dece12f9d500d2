package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * The reader took the new communication parameters.
 */
public class SetCommParamsResultEvent extends LocalEvent {

    @Override
    public String toString() {
        return "SetCommParamsResultEvent{}";
    }
}
