/*
 * Shows the details of one past order and the actions allowed on it. The view starts in a loading
 * state. A HISTORY_SELECTED broadcast stores the order id and asks the connection service for that
 * order. The GET_ORDER_REPLY_RECEIVED broadcast then fills in the order, summary and bill and
 * leaves the loading state, which decides whether the voucher, bill and set-price buttons show.
 * Setting a price sends it through the connection, and a successful price reply for the same id
 * requests the order again so the view refreshes.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderBillType;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderSummaryType;
import com.quanenor.terminal.types.OrderTimestamp;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import api.task.GetOrderOperationIdTask;

public class OrderHistoryDetailsFragment extends Fragment {

    private FragmentActivity activity;

    private TerminalBroadcaster broadcaster;

    private OrderDetails orderDetails;

    protected ImageView progressImage;

    private View progressView;
    private View voucherButton;
    private View billButton;
    private View setPriceButton;

    private OrderHistoryReceiver receiver = null;

    /**
     * Becomes null again when a reply does not match orderId, which hides the buttons that depend
     * on it.
     */
    private OrderType order = null; // currently shown order
    private OrderSummaryType orderSummary = null; // extended current order
    /**
     * Bill from the last reply; a non-empty title means a bill already exists, and the bill button
     * then shows an error instead of the form.
     */
    private OrderBillType orderBill = null;

    /**
     * Set only by HISTORY_SELECTED; order replies and price replies are matched against it.
     */
    private OrderIDType orderId = null; // currently shown order id

    public OrderHistoryDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Reachable only from voucherButton, which updateTimeBlock shows only once order is non-null.
     * On success, the returned operation id is paired with the shown order for the voucher screen.
     * On failure, TaxiState's tariff rule is cleared and a generic error is shown.
     */
    private void requestVoucher() {
        new GetOrderOperationIdTask(activity, orderId.orderId, TaxiState.instance.getSendCounter(),
                new GetOrderOperationIdTask.OperationIdListener() {

                    @Override
                    public void onResult(boolean success, long operationId) {
                        if (success) {
                            TerminalCallbacks callbacks = (TerminalCallbacks) getActivity();
                            callbacks.showVoucherPayment(new OrderTimestamp(order, operationId));
                        } else {
                            TaxiState.instance.setTariffRule(null);
                            MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
                        }
                    }
                }).execute();
    }

    /**
     * With true, the details and voucher button are hidden behind a rotating spinner. With false,
     * the spinner stops, the details show, and the voucher, set-price and bill buttons are
     * recomputed from order, which may be null.
     */
    private void showLoading(boolean show) {
        if (show) {
            progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
            progressView.setVisibility(View.VISIBLE);

            orderDetails.setVisibility(View.GONE);
            voucherButton.setVisibility(View.GONE);
        } else {
            progressImage.clearAnimation();
            progressView.setVisibility(View.GONE);

            orderDetails.setVisibility(View.VISIBLE);
            updateTimeBlock();

            // Both settings checks must pass on the current order for the set-price button to
            // appear.
            if (TerminalSettings.isOrderOptionsPriceShown(order) && TerminalSettings.isOrderWithinPriceHistoryTime(order)) {
                setPriceButton.setVisibility(View.VISIBLE);
            } else {
                setPriceButton.setVisibility(View.GONE);
            }

            if (TerminalSettings.isBillAvailableForOrder(order)) {
                billButton.setVisibility(View.VISIBLE);
            } else {
                billButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateTimeBlock() {
        // A null order hides the button; otherwise the settings check on its pickup date decides.
        if (order != null && TerminalSettings.isVoucherPaymentForHistoryOrderAllowed(order.pickupDate)) {
            voucherButton.setVisibility(View.VISIBLE);
        } else {
            voucherButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences configurationBundle =
                activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);

        broadcaster = new TerminalBroadcaster(activity);

        View view = inflater.inflate(R.layout.fragment_order_history_details, container, false);

        progressView = view.findViewById(R.id.fragment_order_history_details_progress);
        progressImage = (ImageView) view.findViewById(R.id.fragment_order_history_details_progress_iv);

        orderDetails = (OrderDetails) view.findViewById(R.id.fragment_order_history_details_details);
        // One setting drives both the from and to addresses; only the exact string "true" enables
        // it, and a missing key reads as "false".
        orderDetails.setShowFullAddressFrom(
                configurationBundle.getString("ShowFullAddressInOrderHistory", "false").equals("true") ? true : false);
        orderDetails.setShowFullAddressTo(
                configurationBundle.getString("ShowFullAddressInOrderHistory", "false").equals("true") ? true : false);
        orderDetails.setShowState(true);

        view.findViewById(R.id.fragment_order_history_details_header).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                broadcaster.notifyBackButtonPressed();
            }
        });

        voucherButton = view.findViewById(R.id.fragment_order_history_details_voucher);
        // It stays hidden until a reply arrives and updateTimeBlock decides its visibility.
        voucherButton.setVisibility(View.GONE); // hidden by default
        voucherButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestVoucher();
            }
        });

        billButton = view.findViewById(R.id.fragment_order_history_details_bill);
        billButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If a bill with a title already exists, an error dialog names it. Otherwise the
                // order and its summary are stored in TaxiState as an OrderDraft via setGeoArea
                // before the bill form opens.
                if ((orderBill != null) && (!TextUtils.isEmpty(orderBill.title))) {
                    // ORDER BILL EXISTS
                    String message = String.format(getString(R.string.order_bill_exists), orderBill.title);
                    new MessageDialog(activity, activity.getString(R.string.error), message).show();

                } else {
                    // ORDER BILL NOT EXISTS
                    TaxiState.instance.setGeoArea(new OrderDraft(order, orderSummary));
                    ((TerminalCallbacks) activity).showBillForm();
                }
            }
        });

        setPriceButton = view.findViewById(R.id.fragment_order_history_set_price);
        setPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnterPriceDialog epd = new EnterPriceDialog(activity, false, 0.0, null);
                epd.setListener(new EnterPriceDialog.PriceListener() {
                    @Override
                    public void onConfirm(double fixedPrice, double fixedDistance) {
                        // When offline, nothing is sent and the no-connection info is shown. An
                        // exception while sending is printed and a generic error is shown.
                        if (ConnectivityChecks.isTerminalConnected()) {
                            try {
                                TerminalCallbacks callbacks = (TerminalCallbacks) activity;
                                // Only the confirmed price is sent; the dialog's fixedDistance is
                                // not passed, and 0 goes as the third argument.
                                callbacks.getConnection().setOrderPrice(order.orderId, fixedPrice, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
                            }
                        } else {
                            TerminalCallbacks callbacks = (TerminalCallbacks) activity;
                            callbacks.showNoConnectionInfo();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                epd.show();
            }
        });

        // Content stays hidden until the first GET_ORDER_REPLY_RECEIVED calls showLoading(false).
        showLoading(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // orderDetails is null if the fragment never created its view.
        if (orderDetails != null) {
            orderDetails.clearDetails();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the activity captured in onCreate, the same context the receiver was registered
        // with.
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new OrderHistoryReceiver();
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter("com.quanenor.terminal.HISTORY_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter("com.quanenor.terminal.ORDER_PRICE_SET_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class OrderHistoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();
            // if parent was destroyed ignore any action
            if (receiver == null) {
                return;
            }

            if (intent.getAction().equals("com.quanenor.terminal.HISTORY_SELECTED")) {
                // The id is stored before the request so that the reply can be matched against it.
                orderId = intent.getParcelableExtra("orderId");
                ((TerminalCallbacks) getActivity()).getConnection().onOrderSelected(orderId);
            }

            if (intent.getAction().equals("com.quanenor.terminal.ORDER_PRICE_SET_REPLY_RECEIVED")) {
                boolean succeed = intent.getBooleanExtra("succeed", false);
                OrderIDType oid = intent.getParcelableExtra("orderId");
                // The order is reloaded only after a successful price reply for the shown id. For
                // example, with order 42 shown, a successful reply for 42 requests 42 again, while
                // a reply for any other id is ignored.
                if (succeed && oid.isSameId(orderId)) {
                    ((TerminalCallbacks) getActivity()).getConnection().onOrderSelected(orderId);
                }
            }

            // Order, summary and bill are replaced by every reply. Only a reply whose numeric id
            // matches orderId (set by HISTORY_SELECTED) is displayed.
            if (intent.getAction().equals("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED")) {
                order = intent.getParcelableExtra("order");
                orderSummary = intent.getParcelableExtra("orderSummary");
                orderBill = intent.getParcelableExtra("orderBill");

                String orderdata = order.toString();
                // For example, after selecting 42, a reply for 42 is shown with false passed to
                // setOrderHidingContacts. A reply for another id, or one arriving before any
                // selection, clears order and passes null to the details view.
                if (orderId != null && order.orderId.orderId == orderId.orderId) {
                    String prices = "fixedprice=" + order.fixedPrice + " fixedPriceDistance=" + order.fixedPriceDistance
                            + " fixedPriceTime=" + order.fixedPriceTime;
                    orderDetails.setOrderHidingContacts(order, false);

                } else {
                    order = null;
                    orderDetails.setOrder(order);
                }
                // Runs for matched and mismatched replies alike, so the spinner stops on the first
                // reply of any kind.
                showLoading(false);
            }
        }
    }
}
