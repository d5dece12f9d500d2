package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * A reader was plugged into or pulled out of the audio jack.
 */
public class CardReaderHotPluggedEvent extends LocalEvent {
    protected final boolean mPluggedIn;

    public CardReaderHotPluggedEvent(boolean pluggedIn) {
        mPluggedIn = pluggedIn;
    }

    public boolean getPluggedIn() {
        return mPluggedIn;
    }

    @Override
    public String toString() {
        return "CardReaderHotPluggedEvent{" +
                "mPluggedIn=" + mPluggedIn +
                '}';
    }
}
