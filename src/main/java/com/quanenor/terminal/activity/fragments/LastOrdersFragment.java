/*
 * Shows the route stops held in the shared TaxiState as a list, and asks the connection for the
 * last orders every 15 seconds while the fragment is resumed. onResume creates a broadcast
 * receiver, registers it and starts a polling Timer, and onPause undoes both. When a reply
 * broadcast arrives, the receiver redraws the list and switches between the list and its empty
 * placeholder. A tap on the header sends a back-button broadcast, which the same receiver hands to
 * the host activity.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.LastOrderAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.Timer;
import java.util.TimerTask;

public class LastOrdersFragment extends Fragment {
    protected Timer timer;

    protected TextView emptyView;

    protected androidx.fragment.app.FragmentActivity activity;
    protected ListView listView;
    protected LastOrderAdapter adapter;
    protected OrdersReceiver receiver = new OrdersReceiver();


    /**
     * Asks the connection to request the last orders.
     */
    private void requestLastOrders() {
        // The host activity must implement TerminalCallbacks or this cast throws; when it has no
        // connection callbacks, this tick sends nothing and the next tick tries again.
        ConnectionCallbacks callbacks = ((TerminalCallbacks) getActivity()).getConnectionCallbacks();
        if (callbacks != null) {
            callbacks.requestLastOrders();
        }
    }

    private void startPolling() {
        // A Timer cannot be restarted after cancel, so each resume builds a new one; with delay 0
        // and period 15000 ms the first request goes out at once and then every 15 seconds, on the
        // timer's background thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                requestLastOrders();
            }
        }, 0, 15000);
    }

    private void stopPolling() {
        timer.cancel();
    }

    /**
     * Exactly one of the two views is visible: with 0 rows the list is GONE and the empty text is
     * shown, with 1 or more rows it is the reverse.
     */
    protected void updateEmptyState() {
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView builds the adapter with it and onResume and onPause
        // register and unregister receivers on it.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_last_list, container, false);
        view.findViewById(R.id.fragment_last_list_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header does not call the activity directly; it broadcasts, and
                // OrdersReceiver forwards the action to handleBackButtonPressed while the fragment
                // is resumed.
                TerminalBroadcaster br = new TerminalBroadcaster(LastOrdersFragment.this.getActivity());
                br.notifyBackButtonPressed();
            }
        });

        final TaxiState state = TaxiState.instance;
        adapter = new LastOrderAdapter(activity, state.getRouteStops());
        emptyView = (TextView) view.findViewById(R.id.fragment_last_list_empty);

        listView = (ListView) view.findViewById(R.id.fragment_last_list_lv);
        listView.setAdapter(adapter);

        updateEmptyState();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause sets the field to null, so every resume needs a new receiver object; that object
        // is then registered for both actions.
        receiver = new OrdersReceiver();
        startPolling();
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.LAST_ORDERS_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class OrdersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "onReceive " + action;
            // A broadcast handled after onPause has nulled the field is dropped.
            if (receiver == null) return;
            if (action.equals("com.quanenor.terminal.LAST_ORDERS_REPLY_RECEIVED")) {
                // The reply carries no data that is read here; the adapter is asked to redraw from
                // its data, and the empty state is checked again.
                adapter.notifyDataSetChanged();
                updateEmptyState();
            } else if(action.equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks)activity).handleBackButtonPressed();
            }
        }
    }
}
