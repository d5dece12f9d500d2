package com.fenvevo.merchant.events;

/**
 * The server answered with checkout screens to show; the result is the answer's JSON text.
 */
public class CheckoutScreensReceivedEvent {
    private final String mResultString;

    public CheckoutScreensReceivedEvent(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
