package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

/**
 * Progress of a Datecs firmware update: the bytes sent so far out of the total.
 */
public class FirmwareInfoReceivedEvent extends LocalEvent {
    protected final int mBytesSent;
    protected final int mTotalBytes;

    public FirmwareInfoReceivedEvent(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    @Override
    public String toString() {
        return "FirmwareInfoReceivedEvent{" +
                "mBytesSent=" + mBytesSent +
                ", mTotalBytes=" + mTotalBytes +
                '}';
    }
}
