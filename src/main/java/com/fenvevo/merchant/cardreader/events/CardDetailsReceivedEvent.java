/*
 * Wraps one CardInfo in a LocalEvent. The constructor stores it as given, null included, in a
 * final field, and getCardInfo and toString return and print that same object.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * The card details a reader read from the card.
 */
public class CardDetailsReceivedEvent extends LocalEvent {
    protected final CardReaderDevice.CardInfo mCardInfo;

    public CardDetailsReceivedEvent(CardReaderDevice.CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CardReaderDevice.CardInfo getCardInfo() {
        return mCardInfo;
    }

    @Override
    public String toString() {
        return "CardDetailsReceivedEvent{" +
                "mCardInfo=" + mCardInfo +
                '}';
    }
}
