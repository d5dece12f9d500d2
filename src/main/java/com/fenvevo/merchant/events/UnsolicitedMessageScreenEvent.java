package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The screen to show for a message the PIN+ reader sent on its own.
 */
public class UnsolicitedMessageScreenEvent {
    private final Screen mScreen;

    public UnsolicitedMessageScreenEvent(Screen screen) {
        mScreen = screen;
    }

    public Screen getScreen() {
        return mScreen;
    }
}
