package com.fenvevo.readerlib.pinplus.model;

/**
 * A notification the PIN+ reader sends on its own (e.g. when the card holder acts on it), posted
 * on the event bus. The server's unsolicited-message screens are matched by its id.
 */
public class PinPlusUnsolicitedMessage {

    private final int mNotificationId;

    public PinPlusUnsolicitedMessage(int notificationId) {
        mNotificationId = notificationId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    @Override
    public String toString() {
        return "PinPlusUnsolicitedMessage{" +
                "mNotificationId=" + mNotificationId +
                '}';
    }
}
