/*
 * Shows the details of one selected info-log entry: an entry of type 0 is shown as an order,
 * fetched from the connection, and type 1 as a message. A selection arrives as an
 * INFO_LOG_SELECTED broadcast, which shows a spinner and requests the order; the
 * GET_ORDER_REPLY_RECEIVED broadcast then fills in the order view. showState switches the view
 * between order (0), message (1) and progress (2). The selected entry is saved to TaxiState when
 * the view is destroyed and read back when it is rebuilt.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.MessageDetails;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.types.OrderType;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class InfoLogDetailsFragment extends Fragment {
    private FragmentActivity host;
    /**
     * Set only between onResume and onPause; onReceive returns at once while it is null.
     */
    private InfoLogReceiver receiver = null;

    private InfoLogType infoLog;
    /**
     * Order fetched for the current type 0 entry; cleared whenever a new type 0 entry is selected,
     * so an older reply is never reapplied.
     */
    private OrderType order;
    private TerminalBroadcaster infoHelper;

    OrderDetails orderDetails;
    MessageDetails messageDetails;

    private View progressView;
    protected ImageView progressIcon;

    private class InfoLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiver == null)
                return; // dismissing stage
            if (intent.getAction().equals("com.quanenor.terminal.INFO_LOG_SELECTED")) {
                infoLog = intent.getParcelableExtra("infoLog");
                onInfoLogSelected();
            } else if (intent.getAction().equals("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED")) {
                OrderType receivedOrder = intent.getParcelableExtra("order");
                if (infoLog != null && infoLog.type != 0)
                    return; // a message entry is shown

                // The reply is used only if it matches the order of the selected log; otherwise
                // the details are cleared. A reply arriving while a message entry is selected is
                // ignored. The checks on infoLog come first, so receivedOrder is
                // read only when a selected order id exists.
                if (infoLog != null && infoLog.orderId != null
                        && receivedOrder.orderId.orderId == infoLog.orderId.orderId) {
                    order = receivedOrder;
                    orderDetails.setOrderHidingContacts(order, false);
                } else {
                    orderDetails.setOrder(null);
                }
                showState(0);
            }
        }
    }

    /**
     * Restore path used by onCreateView: unlike onInfoLogSelected it sends no order request and
     * reuses the cached order field, showing empty order details when that is null. Types other
     * than 0 and 1 leave the progress state set before the call.
     */
    private void applySelectedInfoLog() {
        switch (infoLog.type) {
            case 0:
                if (order != null)
                    orderDetails.setOrderHidingContacts(order, false);
                else
                    orderDetails.setOrder(null);
                showState(0);
                break;
            case 1:
                messageDetails.setMessage(infoLog.message);
                showState(1);
                break;
        }
    }

    /**
     * Any state other than 0 or 1 falls through the default label into case 2 and shows the
     * spinner.
     */
    private void showState(int state) {
        switch (state) {
            case 0:
                progressIcon.clearAnimation();
                progressView.setVisibility(View.GONE);
                orderDetails.setVisibility(View.VISIBLE);
                messageDetails.setVisibility(View.GONE);
                break;
            case 1:
                progressIcon.clearAnimation();
                progressView.setVisibility(View.GONE);
                orderDetails.setVisibility(View.GONE);
                messageDetails.setVisibility(View.VISIBLE);
                break;
            default:
            case 2:
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation);
                progressIcon.startAnimation(rotation);
                progressView.setVisibility(View.VISIBLE);
                orderDetails.setVisibility(View.GONE);
                messageDetails.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Selecting a type 0 entry shows the spinner and clears the old order first; the view stays in
     * progress until the receiver handles the matching GET_ORDER_REPLY_RECEIVED.
     */
    void onInfoLogSelected() {
        if (infoLog == null)
            return;

        switch (infoLog.type) {
            default:
                break;
            case 0:
                showState(2);
                order = null;
                orderDetails.clearDetails();
                TerminalCallbacks activity = (TerminalCallbacks) getActivity();
                // The reply is not returned here; it comes back as a broadcast and is matched
                // against infoLog.orderId by the receiver.
                activity.getConnection().requestOrder(infoLog.orderId);
                break;
            case 1:
                messageDetails.setMessage(infoLog.message);
                showState(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        infoHelper = new TerminalBroadcaster(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = host.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);

        View rootView = inflater.inflate(R.layout.fragment_info_log_details, container, false);

        rootView.findViewById(R.id.fragment_info_log_details_header)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoHelper.notifyBackButtonPressed();
                    }
                });

        progressView = rootView.findViewById(R.id.fragment_info_log_details_progress);
        progressIcon = (ImageView) rootView.findViewById(R.id.fragment_info_log_details_progress_iv);

        orderDetails = (OrderDetails) rootView.findViewById(R.id.fragment_info_log_details_order);
        // Both address flags come from the same key, and only the exact string "true" turns them
        // on.
        orderDetails.setShowFullAddressFrom(sharedPreferences.getString("ShowFullAddressInLogs", "false").equals("true"));
        orderDetails.setShowFullAddressTo(sharedPreferences.getString("ShowFullAddressInLogs", "false").equals("true"));

        messageDetails = (MessageDetails) rootView.findViewById(R.id.fragment_info_log_details_message);

        // The spinner stays visible unless a saved entry is restored below.
        showState(2);
        // try to revert to last state
        TaxiState sessionState = TaxiState.instance;
        infoLog = sessionState.getLastInfoLog();
        if (infoLog != null)
            applySelectedInfoLog();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // orderDetails still holds the last inflated view here, so its details are cleared when
        // the fragment itself is destroyed.
        if (orderDetails != null)
            orderDetails.clearDetails();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        TaxiState sessionState = TaxiState.instance;
        // Saved here and read back in onCreateView, so a recreated view shows the same entry; its
        // order stays in this fragment, not in the taxi's current order.
        sessionState.setLastInfoLog(infoLog);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the field after unregistering makes any broadcast already being delivered
        // return early in onReceive.
        host.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new InfoLogReceiver();
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onPause removes both registrations.
        ContextCompat.registerReceiver(host, receiver, new IntentFilter("com.quanenor.terminal.INFO_LOG_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(host, receiver, new IntentFilter("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

}
