package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The reader's answer to an echo command.
 */
public class EchoResultEvent extends ReaderResponseEvent {

    public EchoResultEvent(ReaderResponse response) {
        super(response);
    }
}
