package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * A PIN+ reader reported its device info; the device holds it.
 */
public class PinPlusDeviceInfoEvent extends LocalEvent {

    @Override
    public String toString() {
        return "PinPlusDeviceInfoEvent{}";
    }
}
