/*
 * Declares the analytics surface the app reports to: string constants for event categories and
 * actions, event methods grouped by screen or feature, and start/end pairs for timing checkout,
 * card-reader and welcome-screen phases. Callers pass these constants as category and action
 * arguments, and the implementation decides what gets recorded. The interface itself enforces no
 * order between a timing start and its end.
 */
package com.fenvevo.merchant.tracking;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

public interface EventTracker {

    /**
     * Interface fields are implicitly public static final, so these are compile-time constants
     * shared by every caller and implementation.
     */
    String ACTION_CALCULATE_FEES_BUTTON = "calculate_fees";
    String ACTION_COMPATIBILITY_BUTTON = "compatibility_button";
    String ACTION_DETAILS_VIEW = "details_view";
    String ACTION_EMPLOYEES_SECTION = "employees";
    String ACTION_FIRMWARE_NOTIFICATION = "firmware_notification";
    String ACTION_LOGOUT = "logout";
    String ACTION_REFUND_VIEW = "refund_view";
    String ACTION_SETTINGS = "settings";
    String ACTION_STATE_ITEM = "state_item";
    String ACTION_SUMMARY_VIEW = "summary_view";
    String ACTION_TIPPING_CHECKOUT = "tipping_checkout";
    String ACTION_USER_ABORTED = "user_aborted";
    String CATEGORY_ACCOUNT = "account";
    String CATEGORY_AFFILIATE = "affiliate";
    String CATEGORY_CHECKOUT = "checkout";
    String CATEGORY_COMPATIBILITY = "compatibility";
    String CATEGORY_DOUBLE_TRANSACTION = "double_transaction";
    String CATEGORY_DRAWER = "drawer";
    /**
     * Unlike the other values, this one is upper case and contains a plus sign.
     */
    String CATEGORY_PIN_PLUS = "PIN+";
    String CATEGORY_PRINTER = "printer";
    String CATEGORY_RECEIPT_SCREEN = "receipt_screen";
    String CATEGORY_TIPPING = "tipping";
    String CATEGORY_TX_HISTORY = "transaction_history";
    String CATEGORY_WELCOME_SCREEN = "welcome_screen";
    String REFERRAL = "referral";

    void compatibilityEvent(String eventCompatibilityButton);

    void compatibilityEvent(String action, Long duration);

    void event(String catDrawer, String checkoutStart);

    void event(String categoryTipping, String actionTippingActive, String label);

    /**
     * The most general event overload. Here value is a boxed Long, so null is allowed, while
     * checkoutEvent takes a primitive long.
     */
    void event(String category, String action, String label, Long value);

    void tippingEvent(String actionTippingActive, String label);

    void pinPlusEvent(String eventTest, ConnectionMode mCardReaderDevice);

    void pinPlusEvent(String action, ConnectionMode connectionMode, Long value);

    void welcomeScreenEvent(String eventActivate);

    void welcomeScreenEvent(String eventError, String reason);

    void receiptScreenEvent(String eventPrintout);

    void receiptScreenEvent(String eventError, String reason);

    void printerEvent(String eventSuccess, String printerName);

    void drawerEvent(String eventOpen, String drawerName);

    void screen(String name);

    void transactionHistoryEvent(String actionRefund, String reason);

    void checkoutEvent(String action, String name, long value);

    void checkoutEvent(String action, String name);

    void checkoutEvent(String action);

    void logoutEvent(String action, String name);

    /**
     * Takes a reader device object, whereas the startReaderTiming overloads take only strings.
     */
    void setCardReaderForCheckoutReaderTiming(CardReaderDevice deviceConnected);
    /**
     * Takes the maximum and selected reader speeds as ints, in the unit their names give, plus a
     * flag and a long duration.
     */
    void speedNegotiationEvent(String action, int readerSpeedMaxInKbPs, int readerSpeedSelectedInKbPs, boolean wasLimitedByAndroid, long duration);

    /**
     * The public modifier on these and the following declarations has no effect, since interface
     * methods are public anyway.
     */
    public void startFullCheckoutTiming();
    public void endFullCheckoutTiming(TransactionStatus transactionResult);
    public void startCheckoutReaderTiming();
    public void endCheckoutReaderTiming();
    public void recordCheckoutReaderTiming(TransactionStatus transactionResult);

    public void startReaderTiming(String cardReaderMode);
    public void startReaderTiming(String cardReaderMode, String readerName);
    public void endReaderTiming();
    public void endReaderTiming(CardReaderDevice reader);

    void startSession(String applicationVersionName);

    /**
     * Receives a duration that is already measured, in milliseconds going by its parameter name,
     * instead of a start/end pair.
     */
    void networkTiming(long lastRequestMS, String category, String var, String currency);

    void startWelcomeScreenTiming();

    void endWelcomeScreenTiming(String action);
}
