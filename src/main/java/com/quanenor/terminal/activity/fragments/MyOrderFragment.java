/*
 * Shows the active order from TaxiState in an OrderDetails view and keeps it current while the
 * screen is resumed. onResume registers one MyOrderReceiver for six actions and reloads the order.
 * onPause unregisters the receiver and clears the field, and the receiver checks that field before
 * acting. Clicks on the title, voucher, bill, card payment, free-time and map controls either
 * broadcast through TerminalBroadcaster or call the hosting activity, which must implement
 * TerminalCallbacks. The navigate button is shown only when the setting allows it, and it picks a
 * navigation target from the active order's coordinates.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.ActionCallback;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.ViaActionsFactory;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

/**
 * Ekran śledzenia i zarządzania samymi zleceniami.
 */
public class MyOrderFragment extends Fragment {
    /**
     * Routes each received action to the order view, the flow button or the activity; an intent
     * carries one action, so at most one branch runs.
     */
    private class MyOrderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            // onPause sets receiver to null after unregistering, so an intent delivered after that
            // point is ignored and never touches the paused view.
            if (receiver == null) return;
            // ORDER_CHANGED always reloads the order. ORDER_DATA_MODIFIED reloads it only when the
            // isReserved extra is false or missing; an intent with isReserved=true leaves the view
            // unchanged.
            if (intent.getAction().equals("com.quanenor.terminal.ORDER_CHANGED") || (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED") && !intent.getBooleanExtra("isReserved", false))) {
                // The order is read again from TaxiState, not taken from the intent.
                orderDetailsView.setOrder(TaxiState.instance.getActiveOrder());
                flowButton.onConfirm();
            } else if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks) getActivity()).goBack();
            } else if (intent.getAction().equals("com.quanenor.ORDER_FLOW_CURRENT_STEP")) {
                flowButton.onDismiss();
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_LOCATION_CHANGED")) {
                orderDetailsView.updateDistance();
            } else if (intent.getAction().equals("com.quanenor.terminal.DISCOUNT_CHANGED")) {
                orderDetailsView.updateDiscount();
            }
        }
    }

    /**
     * Created in onCreateView; the title bar listener uses it to broadcast a back-button press.
     */
    private TerminalBroadcaster mapHelper;
    private MyOrderReceiver receiver = null;
    private OrderDetails orderDetailsView;
    private ActionCallback flowButton;

    /**
     * Orders with vias go straight to order navigation. Other orders need a pickup point, and they
     * navigate to the pickup when the destination is missing and the preference allows it.
     */
    private void onNavigateClick(View v) {
        TaxiState taxiState = TaxiState.instance;
        OrderType orderType = taxiState.getActiveOrder();
        // With no active order there is nothing to navigate to, so only an error is shown.
        if (orderType == null) {
            MyApplication.getInstance().showErrorRes(R.string.navigate_error);
            return;
        }
        if (orderType.hasVias()) {
            // jazda wg via'ów
            NavigationHelper.showOrderNavigation(getActivity(), taxiState.getActiveOrder(), taxiState.getTaxiStatus());
        } else {
            // standardowy algorytm
            if (orderType.getFromLongitude() == 0 || orderType.getFromLatitude() == 0) {
                // A pickup latitude or longitude equal to 0 counts as unset, so navigation stops
                // here with an error.
                MyApplication.getInstance().showErrorRes(R.string.navigate_error);
                return;
            }
            // If the destination is unset and the preference is on, Waze navigates to the pickup.
            // For example, a to-latitude of 0 with the preference off still reaches
            // showOrderNavigation below.
            if ((orderType.getToLatitude() == 0 || orderType.getToLongitude() == 0) && AppPreferences.isNavigateToPickupWhenDestinationIsEmpty()) {
                NavigationHelper.showWazeNavigation(getActivity(), orderType.getFromLatitude(), orderType.getFromLongitude());
            } else {
                NavigationHelper.showOrderNavigation(getActivity(), orderType, taxiState.getTaxiStatus());
            }
        }
    }

    @Override
    public void onCreate(Bundle onSavedInstance) {
        super.onCreate(onSavedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the title bar listener is attached, because that listener uses it on
        // every click.
        mapHelper = new TerminalBroadcaster(getActivity());

        View v = inflater.inflate(R.layout.fragment_my_order, container, false);

        View titleBar = v.findViewById(R.id.fragment_my_order_title);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapHelper.notifyBackButtonPressed();
            }
        });

        orderDetailsView = (OrderDetails) v.findViewById(R.id.fragment_my_order_details);
        orderDetailsView.setOnVoucherClickListener(new OrderDetails.VoucherClickListener() {
            @Override
            public void onVoucherClick() {
                // The reservation flag is set in TaxiState before the activity switches to the
                // voucher screen.
                TaxiState.instance.setReservation(true);
                ((TerminalCallbacks) getActivity()).showVoucher();
            }
        });

        orderDetailsView.setOnBillClickListener(new OrderDetails.BillClickListener() {
            @Override
            public void onBillClick() {
                TaxiState taxiState = TaxiState.instance;
                // A new OrderDraft built from the active order is stored in TaxiState before the
                // bill screen opens.
                taxiState.setGeoArea(new OrderDraft(taxiState.getActiveOrder()));
                ((TerminalCallbacks) getActivity()).showBill();

            }
        });

        orderDetailsView.setOnCardPaymentClickListener(new OrderDetails.CardPaymentClickListener() {
            @Override
            public void onCardPaymentClick() {
                ((TerminalCallbacks) getActivity()).showCardPayment();
            }
        });

        orderDetailsView.setOnToFreeTimeClickListener(new OrderDetails.ToFreeTimeClickListener() {
            @Override
            public void onToFreeTimeClick() {
                // If dateTo is set, the free-time screen is shown; if not, the active order is
                // released to free time at once by its id.
                if (TaxiState.instance.getDateTo() != null) {
                    ((TerminalCallbacks) getActivity()).showFreeTimeScreen();
                } else {
                    ((TerminalCallbacks) getActivity()).releaseOrderToFreeTime(TaxiState.instance.getActiveOrder().orderId);
                }
            }
        });

        orderDetailsView.setOrderDetailsViaListener(ViaActionsFactory.createViaActions(getActivity()));
        flowButton = (ActionCallback) v.findViewById(R.id.fragment_my_order_order_flow_button);
        View showOnMapBtn = v.findViewById(R.id.fragment_my_order_show_on_map);
        showOnMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks) getActivity()).showOrderOnMap();
            }
        });

        View navigateBtn = v.findViewById(R.id.fragment_my_order_navigate);

        // The navigate button gets a listener and is shown only when the goto option is enabled;
        // otherwise GONE removes it from the layout.
        if (TerminalSettings.isOrderOptionsGotoShown()) {
            navigateBtn.setOnClickListener(this::onNavigateClick);
            navigateBtn.setVisibility(View.VISIBLE);
        } else {
            navigateBtn.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // orderDetailsView is assigned only in onCreateView, so this guard covers a fragment
        // destroyed before its view was created.
        if (orderDetailsView != null) {
            orderDetailsView.clearDetails();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // One unregister call removes every filter that onResume registered for this receiver.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zarejestruj odbiornik zdarzeń
        receiver = new MyOrderReceiver();
        // The receiver is stored in the field before registration so that its null check passes.
        // Each action gets its own filter, and the receiver is not exported to other apps.
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.ORDER_FLOW_CURRENT_STEP"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.GPS_LOCATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.DISCOUNT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reloading here picks up order changes made while paused, when no broadcasts were
        // handled; the flow button then gets onDismiss.
        orderDetailsView.setOrder(TaxiState.instance.getActiveOrder());
        flowButton.onDismiss();

    }

}
