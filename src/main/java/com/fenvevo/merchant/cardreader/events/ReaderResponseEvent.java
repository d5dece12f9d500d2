/*
 * Abstract base for local events that carry one reader response, set once in the constructor and
 * returned by getReaderResponse. The response may be null, and toString prints it under the base
 * class name for every subclass.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

abstract class ReaderResponseEvent extends LocalEvent
{
    protected final ReaderResponse mResponse;

    public ReaderResponseEvent(ReaderResponse response)
    {
        mResponse = response;
        // The null case returns first because the other path calls getBase64String on the
        // response, which would throw on null.
        if(mResponse == null)
        {
            new StringBuilder().append(getClass().getName()).append(" - No ReaderResponse Received");
            return;
        }
        new StringBuilder().append(getClass().getName()).append(" - ReaderResponse ").append(response.getBase64String());
    }

    public ReaderResponse getReaderResponse()
    {
        new StringBuilder().append(getClass().getName()).append("returning ReaderResponse").append(mResponse);
        return mResponse;
    }

    @Override
    public String toString()
    {
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}
