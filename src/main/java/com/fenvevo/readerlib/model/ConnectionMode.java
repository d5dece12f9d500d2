package com.fenvevo.readerlib.model;

/**
 * How the app talks to a reader. PreferencesManager stores the ordinal, so the order stays.
 */
public enum ConnectionMode {
    NOT_SET,
    CABLE,
    BLUETOOTH_SMART
}
