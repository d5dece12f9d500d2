/*
 * Implements every EventTracker method with an empty body, so analytics calls compile and run but
 * record nothing. It holds no state, so the timing start and end methods can be called in any
 * order or number, and no argument is ever read, null references included. The @Inject constructor
 * lets a javax.inject-compatible injector construct it.
 */
package com.fenvevo.merchant.tracking;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;

public class EventTrackerStubImpl implements EventTracker {

    /**
     * Takes no arguments because the class has no dependencies and no fields to fill.
     */
    @Inject
    public EventTrackerStubImpl() {
        // Left blank on purpose
    }


    @Override
    public void checkoutEvent(String action, String name, long value) {
    }

    @Override
    public void checkoutEvent(String action, String name) {
    }

    @Override
    public void checkoutEvent(String action) {
    }

    @Override
    public void logoutEvent(String action, String name) {
    }

    @Override
    public void drawerEvent(String eventOpen, String drawerName) {
    }

    @Override
    public void speedNegotiationEvent(String action, int readerSpeedMaxInKbPs, int readerSpeedSelectedInKbPs, boolean wasLimitedByAndroid, long duration) {
    }

    /**
     * No start time is stored, so a matching end call has nothing to compare against and also does
     * nothing.
     */
    @Override
    public void startFullCheckoutTiming() {
    }

    @Override
    public void endFullCheckoutTiming(TransactionStatus transactionResult) {
    }

    @Override
    public void recordCheckoutReaderTiming(TransactionStatus transactionResult) {
    }

    /**
     * The duration is a boxed Long and is ignored, so null is accepted.
     */
    @Override
    public void compatibilityEvent(String action, Long duration) {

    }

    @Override
    public void event(String catDrawer, String checkoutStart) {

    }

    @Override
    public void compatibilityEvent(String eventCompatibilityButton) {

    }

    @Override
    public void event(String categoryTipping, String actionTippingActive, String label) {
    }

    @Override
    public void tippingEvent(String actionTippingActive, String label) {
    }

    @Override
    public void event(String category, String action, String label, Long value) {
    }

    @Override
    public void pinPlusEvent(String eventTest, ConnectionMode mCardReaderDevice) {
    }

    @Override
    public void pinPlusEvent(String action, ConnectionMode connectionMode, Long value) {
    }

    @Override
    public void welcomeScreenEvent(String eventActivate) {
    }

    @Override
    public void welcomeScreenEvent(String eventError, String reason) {
    }

    @Override
    public void receiptScreenEvent(String eventPrintout) {
    }

    @Override
    public void receiptScreenEvent(String eventError, String reason) {
    }

    @Override
    public void printerEvent(String eventSuccess, String printerName) {
    }

    @Override
    public void screen(String name) {
    }

    @Override
    public void transactionHistoryEvent(String actionRefund, String reason) {
    }

    /**
     * Overrides the one-argument startReaderTiming; the parameter name differs from the
     * interface's, which Java allows.
     */
    @Override
    public void startReaderTiming(String lr) {
    }

    /**
     * The reader reference is not kept, so this stub holds on to no device object.
     */
    @Override
    public void setCardReaderForCheckoutReaderTiming(CardReaderDevice reader) {
    }

    @Override
    public void startCheckoutReaderTiming() {
    }

    @Override
    public void endCheckoutReaderTiming() {
    }

    @Override
    public void startReaderTiming(String cardReaderMode, String readerName) {
    }

    @Override
    public void endReaderTiming() {
    }

    @Override
    public void endReaderTiming(CardReaderDevice reader) {
    }

    @Override
    public void startSession(String applicationVersionName) {
    }

    /**
     * The measured request time and its labels are dropped unused.
     */
    @Override
    public void networkTiming(long lastRequestMS, String category, String var, String currency) {

    }

    @Override
    public void startWelcomeScreenTiming() {

    }

    /**
     * Ends nothing, since startWelcomeScreenTiming stores no start.
     */
    @Override
    public void endWelcomeScreenTiming(String action) {

    }
}
