package com.fenvevo.merchant.events;

/**
 * The card-reading screen should update: its message changed (see
 * EmvCardReaderController.getEmvMessage), or, with a screen, the server sent a progress screen as
 * JSON text.
 */
public class UpdateReadCardUiEvent {
    private final String mScreen;

    public UpdateReadCardUiEvent() {
        this(null);
    }

    public UpdateReadCardUiEvent(String screen) {
        mScreen = screen;
    }

    public String getScreen() {
        return mScreen;
    }
}
