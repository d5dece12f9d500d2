package com.fenvevo.merchant.cardreader;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * Thrown when a reader command is asked of a device that cannot carry it out.
 */
public class UnsupportedReaderOperationException extends Exception {

    public UnsupportedReaderOperationException(CardReaderDevice device, Class<?> requiredDevice) {
        super("Operation not supported by " + device + ", it needs a " + requiredDevice.getSimpleName());
    }
}
