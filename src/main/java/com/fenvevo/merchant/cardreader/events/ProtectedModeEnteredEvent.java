package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The reader's answer on entering protected mode.
 */
public class ProtectedModeEnteredEvent extends ReaderResponseEvent {

    public ProtectedModeEnteredEvent(ReaderResponse response) {
        super(response);
    }
}
