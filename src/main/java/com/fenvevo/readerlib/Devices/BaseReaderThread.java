package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;

import java.util.Collections;

/**
 * The thread a Datecs reader device runs its commands on; it reports to the device's listener.
 */
public abstract class BaseReaderThread extends Thread {

    protected final CardReaderDevice.OnCardReaderListener mCardReaderListener;

    protected BaseReaderThread(CardReaderDevice.OnCardReaderListener listener) {
        mCardReaderListener = listener;
    }

    protected void sendError(CardReaderDevice device, ReaderError error) {
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(device, Collections.emptyList(), error);
        }
    }
}
