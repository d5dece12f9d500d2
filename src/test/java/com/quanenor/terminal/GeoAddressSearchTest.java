/*
 * Runs the terminal with a local geocoding server from TerminalRun.startGeo and checks the
 * destination dialog. Typed text must yield one suggestion, clicking it must fill the field with
 * the full address, and confirming must send the address with its coordinates to the dispatch side
 * for taxi 17.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import app.session.TaxiState;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The driver types a destination address, picks the company geocoder's suggestion, and it goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class GeoAddressSearchTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        // Null checks, because setup can fail before either object is created.
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    @Test
    public void aTypedAddressIsFoundPickedAndSentAsTheDestination() throws Exception {
        // Ports are given as 0 here, unlike the fixed ports in the other tests.
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        // no driver service: its settings would point the app at the dispatch stand-in's usual ports, not this one's
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        // Started before run.start(), so it is running when the app launches.
        geo = TerminalRun.startGeo(run.app, 0, "QUANENOR");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // what the "destination address" menu item calls
        run.main.showDestinationAddress(false);
        run.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_destination_address_et)).setText("zlota 4");
        ListView list = dialog.findViewById(R.id.dialog_enter_destination_expanded_lv);
        // Both counts must be 1: the adapter holds the result and the list has laid out its row,
        // which getChildAt(0) below needs.
        assertTrue(run.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 10000));
        run.saveDialog("destination-address-found");
        assertEquals("Zlota 44", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.adapter_item_places_auto_complete_line_1)).getText().toString());

        // The click goes to the row's container view rather than through a list item click.
        list.getChildAt(0).findViewById(R.id.adapter_item_places_auto_complete_container).performClick();
        run.idle();
        assertEquals("Zlota 44, Warszawa", ((EditText) dialog.findViewById(R.id.dialog_enter_destination_address_et)).getText().toString());
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.destinationOf(17) != null, 10000));
        // destinationOf reports the address, then " @ ", then latitude and longitude separated by
        // a space.
        assertEquals("Zlota 44, Warszawa @ 52.2305 21.001", run.dispatch.destinationOf(17));
    }
}
