/*
 * Bundles the checkout that the reader's device info belongs to with the reader's response, as a
 * payment request answered through its handler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * Sends the PIN+ reader's device info response to the server for the checkout.
 */
public class DeviceInfoEvent extends PaymentEvent {
    private final CheckoutResponseData mCheckoutResponseData;
    private final ReaderResponse mReaderResponse;

    public DeviceInfoEvent(CheckoutResponseData checkoutResponseData, ReaderResponse readerResponse,
                           RpcEventProgressHelper.RpcEventHandler handler) {
        // No directive is passed, so getDirective returns null unless setDirective is called
        // later.
        super(null, handler);
        mCheckoutResponseData = checkoutResponseData;
        mReaderResponse = readerResponse;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }
}
