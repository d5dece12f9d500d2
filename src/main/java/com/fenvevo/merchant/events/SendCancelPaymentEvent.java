/*
 * Carries a cancel reason and the reader responses collected so far, as a payment request without
 * a directive that is answered through its handler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Cancels the running card transaction on the server, with the reason and any reader responses
 * received up to then (may be null).
 */
public class SendCancelPaymentEvent extends PaymentEvent {
    private final EmvCancelReason mReason;
    private final List<ReaderResponse> mReaderResponses;

    /**
     * Delegates with a null list, so getReaderResponses returns null rather than an empty list.
     */
    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler) {
        this(reason, handler, null);
    }

    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler,
                                  List<ReaderResponse> readerResponses) {
        super(null, handler);
        mReason = reason;
        mReaderResponses = readerResponses;
    }

    public EmvCancelReason getReason() {
        return mReason;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    /**
     * Prints only the reason and keeps the reader responses out of the text.
     */
    @Override
    public String toString() {
        return "SendCancelPaymentEvent{" +
                "mReason=" + mReason +
                '}';
    }
}
