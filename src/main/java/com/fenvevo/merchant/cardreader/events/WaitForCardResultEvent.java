/*
 * Reports the result of waiting for a card in one of two forms, picked by constructor: an Integer
 * processing result or a reader response. Each constructor fills its own field and sets the other
 * to null, so at most one getter returns a value, and neither does if the argument was null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent extends LocalEvent {
    protected final Integer mDatecsProcessingResult;
    protected final ReaderResponse mPinPlusReaderResponse;

    public WaitForCardResultEvent(Integer result) {
        if (result != null) {
            new StringBuilder("WaitForCardResultEvent: mProcessingResult: ").append(result);
        }
        mDatecsProcessingResult = result;
        // Both fields are final, so the unused one must still be assigned here or the class would
        // not compile.
        mPinPlusReaderResponse = null;
    }

    public Integer getDatecsProcessingResult() {
        new StringBuilder("getReaderResponse() called: mProcessingResult: ").append(mDatecsProcessingResult);
        return mDatecsProcessingResult;
    }

    public WaitForCardResultEvent(ReaderResponse response) {
        mPinPlusReaderResponse = response;
        // Mirrors the Integer constructor: the processing result is cleared so callers can tell
        // the forms apart by which getter is non-null.
        mDatecsProcessingResult = null;
    }

    public ReaderResponse getPinPlusReaderResponse() {
        return mPinPlusReaderResponse;
    }

    @Override
    public String toString() {
        return "WaitForCardResultEvent{" +
                "mDatecsProcessingResult=" + mDatecsProcessingResult +
                ", mPinPlusReaderResponse=" + mPinPlusReaderResponse +
                '}';
    }
}
