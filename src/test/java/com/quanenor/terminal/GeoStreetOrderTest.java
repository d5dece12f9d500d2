package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenor.terminal.activity.dialogs.SelectOrderSourceDialog;

import app.session.TaxiState;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A customer taken on the street; the driver says where from, the position is geocoded and the order reaches the server; its end, geocoded too, frees the taxi. */
@RunWith(RobolectricTestRunner.class)
public class GeoStreetOrderTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    @Test
    public void theStreetOrderGoesToTheServerWithTheGeocodedPosition() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        // The empty driver service address keeps the app from taking its server settings from that
        // service; the destination flag is written in the same commit so both are in place before
        // start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "")
                .putBoolean("pref_key_set_destination_address_for_order_from_system", true).commit();
        // Configuration-bundle values are stored as strings, not booleans; together they let the
        // by-hand source dialog appear on going busy, with no area question or cash register step
        // in between.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("UseOrderFromStreetAdvancedMode", "true")
                .putString("AskForDestinationAreaIdWhenEnteringBusyState", "false")
                .putString("UseOrderFromStreet", "true").putString("ShowCashRegister", "false").commit();
        geo = TerminalRun.startGeo(run.app, 0, "QUANENOR");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // The position is set before going busy, so the geocoder has coordinates to turn into the
        // pickup address asserted below.
        run.moveTo(52.2291, 21.0119);

        run.main.changeTaxiStatus(4, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dialog(SelectOrderSourceDialog.class) != null, 10000));
        run.saveDialog("order-source");
        // The by-hand choice creates the active order in the app; the stored address is then
        // compared as street, '@', latitude and longitude.
        run.dialog(SelectOrderSourceDialog.class).findViewById(R.id.dialog_select_order_source_hand_btn).performClick();
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 10000));
        assertEquals("Marszalkowska 100 @ 52.2291 21.0119", run.dispatch.streetAddressOf(17));

        // the ride ends at the Airport (area 4): the end address goes to the server, and the taxi is free
        run.moveTo(52.1672, 20.9679);
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 2, 10000));
        assertEquals("Zwirki i Wigury 1, Warszawa @ 52.1672 20.9679", run.dispatch.destinationOf(17));
    }
}
