package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.ViaStartEndDialog;
import com.quanenor.terminal.activity.others.datetimepicker.DateTimePicker;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.ViaActionsFactory;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * During a ride the GPS track is recorded; the destination via the driver adds gets the place the taxi
 * is at (reverse geocoded) and the distance the router gives along the track, and the server keeps both.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRouteTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    /** Drives to the point and stays there for the track recorder's next 5 s tick. */
    private void driveTo(double lat, double lng) throws Exception {
        run.moveTo(lat, lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1100); // the recorder keeps points after the route's start time, to the millisecond
    }

    @Test
    public void theDestinationViaGetsTheGeocodedPlaceAndTheTrackLength() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        // no driver service: its settings would point the app at the dispatch stand-in's usual ports, not this one's
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        geo = TerminalRun.startGeo(run.app, 0, "QUANENOR");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2305, 21.0010);

        // free: the server offers order 5001, the driver takes it, and the customer gets in
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 30000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 10000));
        run.main.changeTaxiStatus(4, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 10000));
        Thread.sleep(1100);

        // the ride: 0.01 degree north, then 0.01 degree east (1112 m + 681 m)
        driveTo(52.2305, 21.0010);
        driveTo(52.2405, 21.0010);
        driveTo(52.2405, 21.0110);

        // what the via list's "finish" button calls
        ViaActionsFactory.createViaActions(run.main).onFinishClick(TaxiState.instance.getActiveOrder());
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ViaStartEndDialog, 5000));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(run.waitFor(() -> dialog.findViewById(R.id.dialog_via_start_end_next_btn).getVisibility() == android.view.View.VISIBLE
                && dialog.findViewById(R.id.dialog_via_start_end_progress_block).getVisibility() != android.view.View.VISIBLE, 10000));
        dialog.findViewById(R.id.dialog_via_start_end_next_btn).performClick();   // the address: where the taxi is
        run.idle();
        // the date: now (the driver sets the pickers; under Robolectric they start at the emulated clock's 1970)
        ((DateTimePicker) dialog.findViewById(R.id.dialog_via_start_end_date_dtp)).setDate(new java.util.Date());
        dialog.findViewById(R.id.dialog_via_start_end_next_btn).performClick();
        run.idle();
        TextView distance = dialog.findViewById(R.id.dialog_via_start_end_distance_tv);
        assertTrue(run.waitFor(() -> distance.getText().toString().startsWith("1,79"), 10000));
        run.saveDialog("via-distance");
        dialog.findViewById(R.id.dialog_via_start_end_save_btn).performClick();

        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null && TaxiState.instance.getActiveOrder().hasVias(), 10000));
        ViaType via = TaxiState.instance.getActiveOrder().vias.get(0);
        assertEquals("Marszalkowska 140, Warszawa", via.name);
        assertEquals(1.79, via.targetLongitude, 0.001);
    }
}
