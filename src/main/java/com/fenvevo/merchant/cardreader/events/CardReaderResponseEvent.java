package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * The reader's responses to the messages it processed. The list may be null or empty when the
 * reader did not answer; it is stored as given.
 */
public class CardReaderResponseEvent extends LocalEvent {
    private final List<ReaderResponse> mReaderResponses;

    public CardReaderResponseEvent(List<ReaderResponse> responses) {
        mReaderResponses = responses;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    @Override
    public String toString() {
        return "CardReaderResponseEvent{" +
                "mReaderResponses=" + mReaderResponses +
                '}';
    }
}
