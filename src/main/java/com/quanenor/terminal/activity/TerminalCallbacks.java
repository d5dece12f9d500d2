/*
 * Declares the contract between terminal screens and dialogs and the activity that hosts them. It
 * holds a nested Dashboard with a single refresh method, many no-argument calls that open screens
 * or go back, and order actions, some of which take an OrderIDType or an int code. Six accessors
 * return ConnectionCallbacks and one returns the Dashboard. Four dialog openers carry a listener
 * supplied by the caller. The interface holds no state and fixes no call order.
 */
package com.quanenor.terminal.activity;

import com.quanenor.terminal.activity.dialogs.ViaFinishDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengerDialog;
import com.quanenor.terminal.activity.dialogs.ViaStartEndDialog;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderTimestamp;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.geocoder.model.Address;

/**
 * Callbacks through which terminal screens and dialogs hand user actions and events to their host.
 * Each method only reports the event; the implementer decides what follows. Several names are
 * aliases used by different callers for the same action.
 */
public interface TerminalCallbacks {

    /** Refreshes the dashboard shown by the host. */
    interface Dashboard {
        /**
         * Takes no arguments, so the host decides what to reload.
         */
        void refresh();
    }

    // Back to the home content.
    void goBack();
    void navigateBack();
    void handleBackButton();
    void handleBackPressed();
    void handleBackButtonPressed();
    void onBackButtonPressed();
    void finishInstructions();
    void onPaymentFinished();

    // The bound service (null until connected).
    ConnectionCallbacks getConnectionCallbacks();
    ConnectionCallbacks getConnection();
    ConnectionCallbacks getService();
    ConnectionCallbacks getTerminalController();
    ConnectionCallbacks getMessageService();
    ConnectionCallbacks getPanicHandler();
    Dashboard getDashboard();

    // Screens.
    void showLastOrders();
    void openLastOrders();
    void showShifts();
    void openShifts();
    void showLogs();
    void showInfoLog();
    void showDashboard();
    void showDashboardView();
    void showInstructions();
    void openInstructions();
    void showQuestionnaires();
    void openQuestionnaires();
    void showOrdersHistory();
    void openOrdersHistory();
    void showVouchersHistory();
    void openPaymentHistory();
    void showBillsHistory();
    void openBillHistory();
    void showDriverStatements();
    void openDriverStatementHistory();
    void showCardPaymentsHistory();
    void openCardPaymentHistory();
    void showSumUpHistory();
    void openSumUpPaymentHistory();
    void showBalance();
    void openBalance();
    void showBlockedTaxi();
    void openBlockedTaxi();
    void showInvoice();
    void openInvoice();
    void showLawyer();
    void openLawyer();
    void showCheckPrice();
    void openCheckPrice();
    void turnOff();
    void switchTerminal();
    void onSwitchClicked();
    void showDriverPreferences();
    void openDriverPreferences();
    void showCashRegisterAdvertisement();
    void openCashRegisterAdvertisement();
    void showSettings();
    void openSettings();
    void showOrderTaxi();
    void openOrderTaxi();
    void showMessages();
    void showSmsMessages();
    void showMessageView();
    void showAreas();
    void showAreaView();
    void showTermOrders();
    void showStock();
    void showStockWhileTracking();
    void showStands();
    void openStand();
    void showTaximeter();
    void showBill();
    void showBillForm();
    /**
     * The error flag lets the host show the text as a failure rather than as a plain notice.
     */
    void showMessage(String message, boolean error);

    // The active order.
    void showOrderDetails();
    void openOrderDetails();
    /**
     * Unlike showOrderDetails, this names the order explicitly by its OrderIDType.
     */
    void showOrder(OrderIDType orderId);
    void showReservationDetails();
    void showOrderOnMap();
    void showTravelTime(OrderIDType orderId);
    void openTravelTime(OrderIDType orderId);
    void reportWrongAddress();
    void ringBell();
    void sendCustomerNotification();
    void customerInCar(OrderIDType orderId);
    void reportCustomerInCar(OrderIDType orderId);
    void reportNoCustomer();
    void showTimeToFree();
    void setTimeToFree();
    void showFreeTimeScreen();
    void editTimer();
    void releaseOrderToFreeTime(OrderIDType orderId);
    void showDestinationArea();
    void selectDestinationArea();
    void selectArea();
    void openManualAreaLogin();
    void showDestinationAddress(boolean destination);
    /**
     * The action code is passed through unchanged for the implementer to interpret.
     */
    void showPriceForOrder(int action);
    void enterOrderPrice(int action);
    void showPriceForCashRegister();
    void enterPriceWithCashRegister();
    void showCashRegister();
    void openCashRegister();
    void showDiscount();
    void showVoucherPayment();
    void payWithVoucher();
    void showVoucher();
    /**
     * Overload of showVoucherPayment that also carries an OrderTimestamp.
     */
    void showVoucherPayment(OrderTimestamp timestamp);
    void showCardPayment();
    void payWithCreditCard();
    void showSumUpPayment();
    void payWithSumUp();
    void showSawaPayment();
    void payWithSawa();
    void onVerificationSucceeded();
    /**
     * Passes a DriverInfo value to the host along with the confirmation request.
     */
    void requestPriceConfirmation(DriverInfo price);
    void cancelOrder();
    void transferOrder();
    void reportBadOrder();
    void cancelReservation(OrderIDType orderId);
    void cancelOrderReservation(OrderIDType orderId);
    void closeReservation(OrderIDType orderId);
    void closeOrderReservation(OrderIDType orderId);
    /**
     * The state code is passed as a plain int; ask tells the implementer whether to seek
     * confirmation before the change.
     */
    void changeTaxiState(int state, boolean ask);
    void changeTaxiStatus(int state, boolean ask);
    /**
     * Carries the taxi number, coordinates, state code and a panic flag, so the host can show one
     * taxi without looking it up.
     */
    void showTaxiOnMap(int taxiNumber, double latitude, double longitude, int state, boolean isPanicAppeal);
    void showNotConnected();
    void showNoConnectionInfo();

    /**
     * Each dialog opener takes the listener that should receive the dialog's result, so the result
     * goes back to the caller rather than through this interface.
     */
    void showViaFinishDialog(ViaType via, ViaFinishDialog.ViaFinishListener listener);
    void showOrderVias(OrderType order, OrderDetailsVia.ViaActionListener listener);
    void showViaAddressDialog(Address address, ViaType via, int index, ViaStartEndDialog.ViaListener listener);
    void showViaPassengerDialog(ViaPassengerType passenger, int index, ViaPassengerDialog.ViaPassengerListener listener);

    // Navigation and messages.
    void onStartExternalNavigation();
    /**
     * The alert flag is passed on to the implementer unchanged.
     */
    void startNavigationWithoutDestination(boolean alert);
    void onShortMessageSend();
}
