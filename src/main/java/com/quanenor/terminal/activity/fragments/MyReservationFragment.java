/*
 * Shows a compact card for the current order reservation and keeps it in sync with broadcasts.
 * ReservationButtons holds the current order: onCreateView seeds it from TaxiState's last order.
 * Whenever the buttons report a change, the order is saved back to TaxiState, broadcast and
 * rendered by showOrder. While the fragment is resumed, a receiver refreshes the buttons on state
 * or order broadcasts and recomputes the distance on GPS updates. Tapping the card asks the host
 * activity to show the full reservation details.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.ReservationButtons;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class MyReservationFragment extends Fragment {

    private TerminalBroadcaster broadcaster;

    // Main views
    private View rootView;
    private TextView sourceText;
    private TextView addressText;
    private TextView addressCommentText;
    private TextView distanceText;
    private TextView timeText;
    private TextView termDescriptionText;
    private View timeBlock;
    private View cardPaymentView;

    private View voucherView;
    private TextView voucherTypeText;

    private ReservationButtons buttons; // reservation buttons

    /**
     * Last order passed to showOrder; updateDistance reads it, and it may be null.
     */
    private OrderType currentOrder; // currently shown reservation

    private ReservationReceiver receiver = null;

    public MyReservationFragment() {
        currentOrder = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {

        broadcaster = new TerminalBroadcaster(getActivity());

        rootView = inflater.inflate(R.layout.fragment_my_reservation_simple, root, false);

        rootView.findViewById(R.id.fragment_my_reservation_simple_reservation_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The host activity must implement TerminalCallbacks, or this cast throws
                        // ClassCastException.
                        TerminalCallbacks callbacks = (TerminalCallbacks) getActivity();
                        callbacks.showReservationDetails();
                    }
                });

        addressText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_address);
        sourceText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_source);
        addressCommentText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_address_comment);
        distanceText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_distance);
        timeText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_time);
        termDescriptionText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_term_description);
        timeBlock = rootView.findViewById(R.id.fragment_my_reservation_simple_time_block);
        cardPaymentView = rootView.findViewById(R.id.fragment_my_reservation_simple_card_payment);

        voucherView = rootView.findViewById(R.id.fragment_my_reservation_simple_voucher);
        voucherTypeText = (TextView) rootView.findViewById(R.id.fragment_my_reservation_simple_voucher_type);

        buttons = (ReservationButtons) rootView.findViewById(R.id.fragment_my_reservation_simple_buttons);

        buttons.setOnOrderReservationChangeListener(new ReservationButtons.OnOrderReservationChangeListener() {

            @Override
            public void onOrderChanged(OrderType order) {
                // The order is stored in TaxiState before the change broadcast goes out, and only
                // then rendered locally.
                TaxiState.instance.setLastOrder(order);
                broadcaster.notifyCurrentOrderReservationChanged();
                showOrder(order);
            }
        });

        // This only seeds the buttons; rendering waits for onResume, which passes the buttons'
        // current order to showOrder.
        buttons.setCurrentOrder(TaxiState.instance.getLastOrder());

        // All optional rows start hidden. showOrder reveals those the order needs, and the
        // distance stays hidden until updateDistance has both a location and an order.
        distanceText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        termDescriptionText.setVisibility(View.GONE);
        timeBlock.setVisibility(View.GONE);
        voucherView.setVisibility(View.GONE);
        cardPaymentView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new ReservationReceiver();
        // Rendering happens before the receivers are registered, so currentOrder is already set
        // when the first GPS broadcast calls updateDistance.
        showOrder(buttons.getCurrentOrderReservation());
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.GPS_LOCATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.ORDER_RESERVATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class ReservationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();
            // if parent was destroyed ignore any action
            if (receiver == null) {
                return;
            }
            // Because && binds tighter than ||, the isReserved check applies only to
            // ORDER_DATA_MODIFIED, and a missing extra defaults to true. State changes and
            // reservation changes always refresh the buttons.
            if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")
                    || intent.getAction().equals("com.quanenor.terminal.ORDER_RESERVATION_CHANGED")
                    || intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")
                            && intent.getBooleanExtra("isReserved", true)) { // order data updated
                buttons.refresh();
            }
            if (intent.getAction().equals("com.quanenor.terminal.GPS_LOCATION_CHANGED")) {
                updateDistance();
            }
        }
    }

    /**
     * A null order only clears currentOrder; the text fields keep showing the previous order's
     * values.
     */
    private void showOrder(OrderType order) {
        this.currentOrder = order;
        if (currentOrder != null) {

            sourceText.setText(order.getSourceText(getActivity(), true));
            addressText.setText(currentOrder.getFromFullAddress());
            addressCommentText.setText(currentOrder.addressComment);
            // The check reads the rendered text, so both a null comment and an empty comment hide
            // the row.
            if (addressCommentText.getText().length() == 0) {
                addressCommentText.setVisibility(View.GONE);
            } else {
                addressCommentText.setVisibility(View.VISIBLE);
            }
            // The time row and the time block appear only for a delayed pickup, with the pickup
            // date formatted relative to now by DateUtils.
            if (currentOrder.isPickupDelayed()) {
                timeText.setText(DateUtils.formatRelativeDateTime(getActivity(), this.currentOrder.pickupDate));
                timeText.setVisibility(View.VISIBLE);
                timeBlock.setVisibility(View.VISIBLE);
            } else {
                timeText.setVisibility(View.GONE);
                timeBlock.setVisibility(View.GONE);
            }

            // With a wait time, the description is shown and the block gets the error color;
            // otherwise it gets R.color.d. The block's visibility itself was already decided by
            // isPickupDelayed above.
            termDescriptionText.setVisibility(this.currentOrder.hasWaitTime() ? View.VISIBLE : View.GONE);
            if (this.currentOrder.hasWaitTime()) {
                timeBlock.setBackgroundResource(R.color.error);
            } else {
                timeBlock.setBackgroundResource(R.color.d);
            }

            // Label rule: an invoice takes the cashless or cash text from invoiceIsCashless.
            // Otherwise, payment method 2 with a non-empty qrcode takes the cashless text.
            // Otherwise the label is hidden.
            if (this.currentOrder.invoiceId != 0) {
                voucherTypeText.setText(currentOrder.invoiceIsCashless
                        ? getString(R.string.invoice_is_cashless_true)
                        : getString(R.string.invoice_is_cashless_false));

                voucherTypeText.setVisibility(View.VISIBLE);
            } else if (this.currentOrder.paymentMethod == 2 && !currentOrder.qrcode.isEmpty()) {
                voucherTypeText.setText(getString(R.string.invoice_is_cashless_true));
                voucherTypeText.setVisibility(View.VISIBLE);
            } else {
                voucherTypeText.setVisibility(View.GONE);
            }
            // The container follows a wider rule than the label. For example, invoiceId 0,
            // paymentMethod 2 and an empty qrcode show the container while the label stays hidden.
            if (this.currentOrder.invoiceId > 0 || !this.currentOrder.qrcode.equals("")
                    || this.currentOrder.paymentMethod == 2) {
                voucherView.setVisibility(View.VISIBLE);
            } else {
                voucherView.setVisibility(View.GONE);
            }

            // The card-payment marker is shown only when espagoClientId is non-empty.
            cardPaymentView.setVisibility(currentOrder.espagoClientId.equals("") ? View.GONE : View.VISIBLE);

            updateDistance();
        }
    }

    private void updateDistance() {
        TaxiState taxiState = TaxiState.instance;
        // The distance is hidden when there is no location fix, no order, or the setting turns it
        // off.
        if (taxiState.getLocation() == null || currentOrder == null || !TerminalSettings.isDistanceToOrderShown()) {
            distanceText.setVisibility(View.GONE);
        } else {
            // This Location only carries the pickup coordinates. distanceTo returns metres, which
            // DistanceFormatter turns into display text.
            Location orderFromCoordinates = new Location("");
            orderFromCoordinates.setLatitude(currentOrder.getFromLatitude());
            orderFromCoordinates.setLongitude(currentOrder.getFromLongitude());
            float distance = orderFromCoordinates.distanceTo(taxiState.getLocation());
            distanceText.setText(DistanceFormatter.formatDistance(getContext(), distance));
            distanceText.setVisibility(View.VISIBLE);
        }
    }
}
