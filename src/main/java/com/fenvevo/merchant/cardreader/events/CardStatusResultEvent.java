package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The reader's answer to a card status query.
 */
public class CardStatusResultEvent extends ReaderResponseEvent {

    public CardStatusResultEvent(ReaderResponse response) {
        super(response);
    }
}
