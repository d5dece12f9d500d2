/*
 * Bundles three inputs for starting the EMV exchange: the checkout the server opened, the reader's
 * protected-mode response and the reader's device info. They are sent as a payment request without
 * a directive and answered through the handler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * Starts the EMV exchange of a checkout with the reader's protected-mode response and its info.
 */
public class SendStartEmvFlowEvent extends PaymentEvent {
    private final CheckoutResponseData mCheckoutResponseData;
    private final ReaderResponse mReaderResponse;
    private final CardReaderDeviceInfo mDeviceInfo;

    public SendStartEmvFlowEvent(CheckoutResponseData checkoutResponseData, ReaderResponse readerResponse,
                                 CardReaderDeviceInfo deviceInfo, RpcEventProgressHelper.RpcEventHandler handler) {
        // The base class gets a null directive, so getDirective stays null unless setDirective is
        // called.
        super(null, handler);
        mCheckoutResponseData = checkoutResponseData;
        mReaderResponse = readerResponse;
        mDeviceInfo = deviceInfo;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }
}
