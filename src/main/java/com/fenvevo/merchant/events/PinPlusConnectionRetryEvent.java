package com.fenvevo.merchant.events;

/**
 * Connecting the PIN+ reader failed once and is being tried again.
 */
public class PinPlusConnectionRetryEvent {
}
