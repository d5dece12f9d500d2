/*
 * Carries a card reader failure on the local event bus: the reader error, whether the reader was
 * connected, and any reader responses collected with it. The constructor sets all three fields
 * once, and getters only read them back; toString leaves out the response list.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderErrorEvent extends LocalEvent
{
    protected final boolean mConnected;
    protected final ReaderError mReaderError;
    private final List<ReaderResponse> mReaderResponses;

    public CardReaderErrorEvent(ReaderError e, boolean connected, List<ReaderResponse> data)
    {
        mConnected = connected;
        mReaderError = e;
        if (data != null)
        {
            new StringBuilder("CardReaderErrorEvent: data.size(): ").append(data.size());
        }
        // The reference is stored as passed, so it can be null and readers of getReaderResponses
        // must check for that.
        mReaderResponses = data;
    }

    public boolean getConnected(){ return mConnected; }
    public ReaderError getReaderError()
    {
        return mReaderError;
    }

    public List<ReaderResponse> getReaderResponses()
    {
        return mReaderResponses;
    }

    @Override
    public String toString()
    {
        return "CardReaderErrorEvent{" +
                "mConnected=" + mConnected +
                ", mReaderError=" + mReaderError +
                '}';
    }
}
