package com.quanenor.terminal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

/** The dispatch link against the stand-in dispatch server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private DispatchServer server;
    private ServiceController<ConnectionService> controller;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start(0, Paths.get("stubs/dispatch/data.txt"));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quanenor.terminal.INITIALIZATION_COMPLETED");
        filter.addAction("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
        filter.addAction("com.quanenor.terminal.INVALID_LICENSE_NUMBER");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.get().disconnect();
        }
        server.stop();
    }

    private ConnectionService connect(String licence, String pin) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_server_ip", "127.0.0.1")
                .putString("pref_key_server_ip_backup", "127.0.0.1")
                .putString("pref_key_port_number", Integer.toString(server.port()))
                .putString("pref_key_licence", licence)
                .putString("pref_key_pin", pin)
                .commit();
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        ConnectionService service = controller.get();
        service.showWait();
        return service;
    }

    /** Waits for the action; with a state, for the broadcast that carries that state. */
    private Intent await(String action, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(action) && (state < 0 || intent.getIntExtra("state", -1) == state)) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void signsInInitializesAndHasAStateChangeAccepted() throws Exception {
        ConnectionService service = connect("100017", "1234");
        assertTrue(await("com.quanenor.terminal.INITIALIZATION_COMPLETED", -1, 15000) != null);
        assertTrue(service.isConnected());

        service.setTerminalState(3);
        assertTrue(await("com.quanenor.terminal.TERMINAL_STATE_CHANGED", 3, 10000) != null);
        assertEquals(3, TaxiState.instance.getTaxiStatus());
    }

    @Test
    public void anUnknownLicenceEndsTheLinkWithoutReconnecting() throws Exception {
        ConnectionService service = connect("999999", "1234");
        assertTrue(await("com.quanenor.terminal.INVALID_LICENSE_NUMBER", -1, 15000) != null);
        await("never", -1, 2000);
        assertEquals(1, server.connections());
        assertFalse(service.isConnected());

    }
}
