/*
 * Shows a full-screen dialog listing the via passengers of the active order. Its row callbacks are
 * forwarded, together with the current order, to an OrderDetailsVia listener. refresh reloads the
 * order from TaxiState, copies its viaPassengers into the adapter's list and switches between the
 * list and the empty text. The receiver is registered in onStart and unregistered in onStop. Each
 * ORDER_DATA_MODIFIED broadcast without isReserved calls refresh, so the list follows order
 * changes while the dialog is visible.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.activity.others.ViaPassengerAdapter;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import app.session.TaxiState;

import java.util.ArrayList;

public class ViaPassengersDialog extends Dialog {

    private final androidx.fragment.app.FragmentActivity activity;
    private final OrderDetailsVia.ViaActionListener listener;
    private ViaPassengersReceiver receiver = null;
    private TextView emptyView;
    private Button closeButton;
    private ListView listView;
    private OrderType order = null;
    /**
     * The adapter shares this list instance, so refresh rebuilds it in place and then notifies the
     * adapter.
     */
    private final ArrayList<ViaPassengerType> viaPassengers = new ArrayList<>();
    private ViaPassengerAdapter viaAdapter = null;

    public ViaPassengersDialog(androidx.fragment.app.FragmentActivity activity, OrderDetailsVia.ViaActionListener listener) {
        super(activity);
        this.activity = activity;
        this.receiver = new ViaPassengersReceiver();
        this.listener = listener;
    }

    private void refresh() {
        // Reads the active order from TaxiState on each call, and the order must have a
        // viaPassengers list because the loop walks it.
        this.order = TaxiState.instance.getActiveOrder();
        this.viaAdapter.setOrderType(this.order);
        this.viaPassengers.clear();

        for (ViaPassengerType passenger : this.order.viaPassengers) {
            String activePassengerPhone = passenger.phone;
            this.viaPassengers.add(passenger);
        }

        // An empty passenger list shows the empty text instead of the list view.
        if (this.viaPassengers.size() > 0) {
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }

        this.closeButton = (Button) this.findViewById(R.id.dialog_via_passengers_close_btn);
        // setOnClickListener replaces any earlier listener, so repeated refresh calls leave
        // exactly one close handler.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Notifies only after the list is rebuilt, so the rows are drawn from the new passengers.
        this.viaAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_via_passengers);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.emptyView = (TextView) this.findViewById(R.id.dialog_via_passengers_empty_list);
        this.listView = (ListView) this.findViewById(R.id.dialog_via_passengers_listview);

        // order is still null at this point; the refresh call at the end of onCreate supplies it
        // through setOrderType. Exit-edit clicks are reported as onPassengerRemoved and enter-edit
        // clicks as onPassengerAction, each with the order held at click time.
        this.viaAdapter = new ViaPassengerAdapter(activity, this.viaPassengers, this.order, new ViaPassengerAdapter.ViaPassengerListener() {
            @Override
            public void onExitEditClick(ViaPassengerType passenger) {
                if (listener != null) {
                    listener.onPassengerRemoved(order, passenger);
                }
            }

            @Override
            public void onEnterEditClick(ViaPassengerType passenger) {
                if (listener != null) {
                    listener.onPassengerAction(order, passenger);
                }
            }
        });

        this.listView.setAdapter(viaAdapter);

        // Runs after the adapter is attached, so the first fill reaches the list view.
        this.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED");
        // Registering in onStart, paired with onStop, re-registers the receiver each time the
        // dialog is shown again.
        ContextCompat.registerReceiver(this.activity, this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.activity.unregisterReceiver(receiver);
    }

    private class ViaPassengersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String TAG = "onReceive ";
            String intentAction = intent.getAction();
            String logMessage = TAG + intentAction;

            if (receiver == null) {
                return;
            }

            if (intentAction.equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
                Boolean isReserved = intent.getBooleanExtra("isReserved", false);
                // A missing isReserved extra counts as false, so only broadcasts explicitly marked
                // reserved skip the refresh.
                if (!isReserved) {
                    order = (OrderType) intent.getParcelableExtra("newOrder");
                    refresh();
                }
            }
        }
    }
}
