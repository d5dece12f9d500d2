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
 * Each method only reports the event; the implementer decides what follows.
 */
public interface TerminalCallbacks {

    void onTimestampChanged(OrderTimestamp timestamp);

    void onLogin(String password, boolean rememberMe);
    void onRestart();
    void onLogout();
    void onClose();
    void onSaveOrder();
    void onCancelOrder();
    void onPickupOrder();
    void onOrderStart();
    void onOrderFinish();
    void onStopOrder();
    void onOpenMap();
    void onOpenSettings();
    void onOpenVia();
    void onOpenPassengers();
    void onOpenDelivery();
    void onOpenMenuItems();
    void onOpenInfo();
    void onOpenLog();
    void onOpenHelp();
    void onOpenCar();
    void onOpenStatus();
    void onOpenProfile();
    void onOpenMessages();
    void onOpenStop();
    void onOpenPanic();
    void onOpenChat();
    void onOpenCall();
    void onOpenCamera();
    void onOpenTaxi();
    void onOpenStand();
    void onOpenDialog();
    void onHome();
    void onOpenNotes();
    void onOpenCash();
    void onOpenFare();
    void onOpenTrip();
    void onOpenReceipt();
    void onOpenBill();

    void onShowMenu();
    void onShowOrders();
    void onShowHistory();
    void onShowTaxis();
    void onShowAreas();

    void onShowTerm();

    void onNetworkChanged(boolean state);
    void onOrderTap(OrderIDType orderId);
    void onOrderDetails(OrderIDType orderId);
    void onOrderCancel(OrderIDType orderId);
    void onOrderSend(OrderIDType orderId);
    void onBack();
    void onRefreshOrders();
    void onDriverInfo(DriverInfo info);
    void onStateChanged(int state, boolean cancelIfBusy);

    ConnectionCallbacks getConnection();

    void onShowPassengers();
    void onShowPayment();
    void onShowStatistics();
    void onShowVoucher();
    /**
     * Methods that take a dialog listener pass it through, so the outcome goes back to the dialog
     * that asked for it.
     */
    void onEditPassenger(ViaPassengerType passenger, int viaIndex, ViaPassengerDialog.ViaPassengerListener listener);
    void onPositionReport(int accuracy, double latitude, double longitude, int vehicleState, boolean hasPendingZoneList);
    void onSelectTaxi(int taxiId);
    void onFinishVia(ViaType viaPoint, ViaFinishDialog.ViaFinishListener listener);
    void onOpenArea();
    void onOpenDriver();
    void onOpenCustomer();
    void onOpenServer();
    void onOpenAbout();
    void onAddViaAddress(Address address, ViaType type, int index, ViaStartEndDialog.ViaListener listener);
    /**
     * The listener passed here receives the via actions chosen in the order details.
     */
    void onOpenOrderDetails(OrderType order, OrderDetailsVia.ViaActionListener listener);

}
