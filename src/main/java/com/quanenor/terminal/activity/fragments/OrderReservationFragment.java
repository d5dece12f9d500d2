/*
 * Shows the current order reservation with its details and the action buttons that apply to it.
 * ReservationButtons holds the current reservation, and each action button passes that
 * reservation's orderId to a method of the host activity. A change of reservation is stored as the
 * last order in TaxiState, announced by broadcast and shown in OrderDetails. Button visibility is
 * recomputed after each change, on resume, and when state, reservation or order-data broadcasts
 * arrive, which are received only between onResume and onPause.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.activity.others.ReservationButtons;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class OrderReservationFragment extends Fragment {

    private OrderDetails orderDetails;
    private OrderReservationFragment.OrderStateReceiver receiver = null;
    private ReservationButtons reservationButtons;
    private View cancelButton;
    private View customerInCarButton;
    private View travelTimeButton;
    private View closeOkButton;
    /**
     * The host activity, cast to TerminalCallbacks in onCreate; every button handler goes through
     * it, so the host must implement that interface.
     */
    private TerminalCallbacks activity;
    private TerminalBroadcaster header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (TerminalCallbacks) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        header = new TerminalBroadcaster(getActivity());
        View fragmentRootView = inflater.inflate(R.layout.fragment_my_order_reservation, container, false);

        fragmentRootView.findViewById(R.id.fragment_my_order_reservation_title).setOnClickListener(
                this::goBack);
        orderDetails = (OrderDetails) fragmentRootView.findViewById(R.id.fragment_my_order_reservation_details);
        orderDetails.setOnToFreeTimeClickListener(this::openFreeTimeView);
        reservationButtons = (ReservationButtons) fragmentRootView.findViewById(R.id.fragment_my_order_reservation_buttons);
        reservationButtons.setOnOrderReservationChangeListener(this::onOrderTypeChanged);
        cancelButton = fragmentRootView.findViewById(R.id.fragment_my_order_reservation_cancel_btn);
        cancelButton.setOnClickListener(this::cancelOrder);
        customerInCarButton = fragmentRootView.findViewById(R.id.fragment_my_order_reservation_customer_in_car_btn);
        customerInCarButton.setOnClickListener(this::markCustomerInCar);
        travelTimeButton = fragmentRootView.findViewById(R.id.fragment_my_order_reservation_travel_time_btn);
        travelTimeButton.setOnClickListener(this::openTravelTimeView);
        closeOkButton = fragmentRootView.findViewById(R.id.fragment_my_order_reservation_close_ok_btn);
        closeOkButton.setOnClickListener(this::confirmAndClose);

        // Seeds the selection with the last order held in TaxiState, so the view opens on that
        // reservation.
        reservationButtons.setCurrentOrder(TaxiState.instance.getLastOrder());

        return fragmentRootView;
    }

    private void goBack(View v) {

        activity.navigateBack();
    }

    /**
     * Reached through the details view's free-time link; it opens the same travel-time view as the
     * travel-time button, for the current reservation's orderId.
     */
    private void openFreeTimeView() {

        activity.openTravelTime(reservationButtons.getCurrentOrderReservation().orderId);
    }

    /**
     * The broadcast goes out only after TaxiState holds the new order, so anything that reacts to
     * it and reads TaxiState sees the new value; the buttons are recomputed last.
     */
    private void onOrderTypeChanged(OrderType orderType) {

        TaxiState.instance.setLastOrder(orderType);
        header.notifyCurrentOrderReservationChanged();
        orderDetails.setOrder(orderType);

        updateButtons();
    }

    /**
     * These handlers read the current reservation's orderId. The buttons that call them are
     * visible only while a current reservation exists, as updateButtons enforces.
     */
    private void cancelOrder(View v) {

        activity.cancelOrderReservation(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void markCustomerInCar(View v) {

        activity.reportCustomerInCar(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void openTravelTimeView(View v) {

        activity.openTravelTime(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void confirmAndClose(View v) {

        activity.closeOrderReservation(reservationButtons.getCurrentOrderReservation().orderId);
    }

    /**
     * With delivery mode off, or with no current reservation, all four buttons are hidden.
     * Otherwise cancel and close are shown, and the customer-in-car and travel-time buttons
     * exclude each other by lastSync. While the customer is not yet in the car, a valid lastSync
     * shows customer-in-car and an invalid one shows travel time. Once customerInCar is true,
     * neither is shown.
     */
    private void updateButtons() {

        cancelButton.setVisibility(AppPreferences.isDeliveryModeEnabled() && reservationButtons.getCurrentOrderReservation() != null ? View.VISIBLE : View.GONE);
        customerInCarButton.setVisibility(AppPreferences.isDeliveryModeEnabled()
                && reservationButtons.getCurrentOrderReservation() != null
                && !reservationButtons.getCurrentOrderReservation().customerInCar
                && DateUtils.isValidDate(reservationButtons.getCurrentOrderReservation().lastSync) ? View.VISIBLE : View.GONE);
        travelTimeButton.setVisibility(AppPreferences.isDeliveryModeEnabled()
                && reservationButtons.getCurrentOrderReservation() != null
                && !reservationButtons.getCurrentOrderReservation().customerInCar
                && !DateUtils.isValidDate(reservationButtons.getCurrentOrderReservation().lastSync) ? View.VISIBLE : View.GONE);
        closeOkButton.setVisibility(!AppPreferences.isDeliveryModeEnabled() || reservationButtons.getCurrentOrderReservation() == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // orderDetails is null when onCreateView never ran, hence the check.
        if (orderDetails != null)
            orderDetails.clearDetails();
    }

    @Override
    public void onPause() {

        super.onPause();

        // One unregister call removes all three filter registrations made in onResume.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {

        super.onResume();

        receiver = new OrderReservationFragment.OrderStateReceiver();

        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_RESERVATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Broadcasts sent while paused are missed, so the details and buttons are rebuilt from
        // TaxiState on every resume.
        orderDetails.setOrder(TaxiState.instance.getLastOrder());
        updateButtons();
    }

    private class OrderStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (receiver == null)
                return;

            // Because && binds tighter than ||, the isReserved test applies only to
            // ORDER_DATA_MODIFIED, and a missing extra counts as true; the other two actions
            // always lead to a refresh.
            if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED") ||
                    intent.getAction().equals("com.quanenor.terminal.ORDER_RESERVATION_CHANGED") ||
                    intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED") && intent.getBooleanExtra("isReserved", true)) {
                // refresh runs first, so updateButtons reads the reservation as it stands after
                // the refresh.
                reservationButtons.refresh();
                updateButtons();
            }
        }
    }
}
