package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Sends the reader's answer to the server: the responses of a PIN+ or EMV reader, or the
 * processing result of a Datecs reader waiting for a card. The other field is null.
 */
public class SendReaderResponseEvent extends PaymentEvent {
    private final List<ReaderResponse> mReaderResponses;
    private final Integer mProcessingResult;

    public SendReaderResponseEvent(List<ReaderResponse> readerResponses, RpcEventProgressHelper.RpcEventHandler handler) {
        super(null, handler);
        mReaderResponses = readerResponses;
        mProcessingResult = null;
    }

    public SendReaderResponseEvent(Integer processingResult, RpcEventProgressHelper.RpcEventHandler handler) {
        super(null, handler);
        mReaderResponses = null;
        mProcessingResult = processingResult;
    }

    public Integer getProcessingResult() {
        return mProcessingResult;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }
}
