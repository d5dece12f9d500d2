package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.TaxiState;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Leaving a ride taken on the street, the app reverse-geocodes the taxi's position (HERE) and sends that address. */
@RunWith(RobolectricTestRunner.class)
public class GeoReverseTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    @Test
    public void theEndAddressOfAStreetRideIsTheGeocodedPosition() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        // no driver service: its settings would point the app at the dispatch stand-in's usual ports, not this one's
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        geo = TerminalRun.startGeo(run.app, 0, "HERE");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2291, 21.0119);
        assertTrue(run.waitFor(() -> TaxiState.instance.getLocation() != null, 5000));

        // a customer gets in on the street (busy, no order), then the ride ends (free)
        run.main.changeTaxiStatus(4, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 10000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // no receipt: skipped, for another reason
        ShadowDialog.getLatestDialog().findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_receipt_cancel_reason_other_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.streetAddressOf(17) != null, 10000));
        assertEquals("Marszalkowska 100 @ 52.2291 21.0119", run.dispatch.streetAddressOf(17));
    }
}
