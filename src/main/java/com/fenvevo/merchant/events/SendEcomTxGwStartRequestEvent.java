/*
 * Adds to the directive and handler the checkout being paid, the type of reader that read the card
 * and the card data as a string, each returned unchanged by its getter.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.ReaderType;

/**
 * Starts a gateway checkout with the card data a reader read, for the given checkout.
 */
public class SendEcomTxGwStartRequestEvent extends DynamicCheckoutEvent {
    private final CheckoutResponseData mCheckoutResponseData;
    private final ReaderType mReaderType;
    private final String mCardData;

    /**
     * No argument is checked, so null values reach the getters exactly as given.
     */
    public SendEcomTxGwStartRequestEvent(Directive directive, CheckoutResponseData checkoutResponseData,
                                         ReaderType readerType, String cardData,
                                         RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mCheckoutResponseData = checkoutResponseData;
        mReaderType = readerType;
        mCardData = cardData;
    }

    public String getCardData() {
        return mCardData;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }
}
