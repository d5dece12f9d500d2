package com.fenvevo.merchant.events;

/**
 * Base for the results of the PIN+ reader's setup and firmware update.
 */
public abstract class PinPlusResultEvent {

    public enum Result {
        SUCCESS, FAILURE, CANCELLED, LOCATION_DISABLED, NO_AUDIO_DEVICE_CONNECTED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    private final Result mResult;

    protected PinPlusResultEvent(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }
}
