package com.fenvevo.readerlib.model;

/**
 * A message from the reader library for the back end's log, posted on the event bus by
 * CardReaderManager.logToBackend.
 */
public class BackendLogEvent {

    private final String mMessage;

    public BackendLogEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "BackendLogEvent{" +
                "mMessage='" + mMessage + '\'' +
                '}';
    }
}
