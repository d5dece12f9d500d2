/*
 * Writes the current network type into TaxiState whenever a connectivity broadcast arrives between
 * start and stop, and also at each connect or disconnect of the server link.
 */
package com.quanenor.terminal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.quanenor.terminal.util.DeviceUtils;

import app.session.TaxiState;

/**
 * Keeps the network type in TaxiState current for the position report, from the connectivity
 * broadcasts while started and at each connection change.
 */
public class StatusUpdater {
    private final ConnectionService service;
    /**
     * Non-null exactly while registered, so a second start does not register twice and stop
     * without start does nothing.
     */
    private BroadcastReceiver receiver = null;

    public StatusUpdater(ConnectionService service) {
        this.service = service;
    }

    private void update() {
        TaxiState.instance.setNetworkType(DeviceUtils.getNetworkType());
    }

    /**
     * CONNECTIVITY_ACTION is deprecated on newer Android versions, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
        // Registered on the service context, which must also unregister it in stop; onReceive runs
        // on the main thread.
        service.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        if (receiver != null) {
            service.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void onConnected() {
        update();
    }

    public void onDisconnected() {
        update();
    }
}
