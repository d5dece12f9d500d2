/*
 * Drives a full terminal session through TerminalRun until an order is active, then opens the
 * order's map and checks where its markers land. The run lives in a field so the @After method can
 * stop it even when an assertion fails midway. The private marker helper reads the map's symbols
 * by reflection.
 */
package com.quanenor.terminal.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MapActivityOrder;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The order's map: its pickup and destination where the server puts them. */
@RunWith(RobolectricTestRunner.class)
public class OrderMapTest {

    private TerminalRun run;

    @After
    public void stop() {
        // The null check covers a constructor that threw, which leaves no run to stop.
        if (run != null) run.stop();
    }

    @Test
    public void showsTheOrdersPickupAndDestination() throws Exception {
        run = new TerminalRun(5160, 5161, 5260, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2305, 21.0010);
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // the server offers order 5001 (Zlota 44 → Zwirki i Wigury 1) to the free taxi; the driver takes it
        assertTrue(run.waitFor(() -> run.dialogShowing() && TaxiState.instance.getTaxiStatus() == 2, 20000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 15000));

        run.main.openOrderMap();
        // The intent that openOrderMap started is taken from the shadow and the activity is built
        // from it by hand, since Robolectric records started activities without launching them.
        Intent intent = shadowOf(run.main).getNextStartedActivity();
        MapActivityOrder map = Robolectric.buildActivity(MapActivityOrder.class, intent).setup().get();
        // Markers appear only after the map is set up, so the test waits for the origin before it
        // reads any coordinates.
        assertTrue(run.waitFor(() -> marker(map, "originMarker") != null, 5000));
        assertEquals(52.2305, marker(map, "originMarker").getGeometry().latitude(), 1e-6);
        assertEquals(21.0010, marker(map, "originMarker").getGeometry().longitude(), 1e-6);
        assertEquals(52.1672, marker(map, "destinationMarker").getGeometry().latitude(), 1e-6);
    }

    /**
     * Reads a private field by its name, so renaming originMarker or destinationMarker in the
     * activity breaks this helper; any reflection failure becomes an AssertionError that fails the
     * test.
     */
    private static Symbol marker(MapActivityOrder map, String name) {
        try {
            java.lang.reflect.Field f = MapActivityOrder.class.getDeclaredField(name);
            f.setAccessible(true);
            return (Symbol) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
