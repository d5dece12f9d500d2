package com.fenvevo.merchant.events;

/**
 * The outcome of a PIN+ firmware update.
 */
public class PinPlusFirmwareUpdateResultEvent extends PinPlusResultEvent {

    public PinPlusFirmwareUpdateResultEvent(Result result) {
        super(result);
    }
}
