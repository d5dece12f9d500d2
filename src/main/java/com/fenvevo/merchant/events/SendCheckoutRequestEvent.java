/*
 * Holds one of two payloads beside the directive and handler: the reader's device info for a
 * card-reader checkout, or otherwise the params the screens collected. Each constructor sets one
 * field and nulls the other, so hasDeviceInfo tells which path built the event.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Starts the checkout of the current order: for a card reader with the reader's info, otherwise
 * with the params the checkout screens collected.
 */
public class SendCheckoutRequestEvent extends DynamicCheckoutEvent {
    private final CardReaderDeviceInfo mDeviceInfo;
    private final Params mParams;

    public SendCheckoutRequestEvent(Directive directive, CardReaderDeviceInfo deviceInfo,
                                    RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mDeviceInfo = deviceInfo;
        mParams = null;
    }

    public SendCheckoutRequestEvent(Directive directive, Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
        mDeviceInfo = null;
        mParams = params;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public Params getParams() {
        return mParams;
    }

    /**
     * True only after the device-info constructor was given non-null info. If that constructor got
     * null info, this returns false and getParams is null as well.
     */
    public boolean hasDeviceInfo() {
        return mDeviceInfo != null;
    }
}
