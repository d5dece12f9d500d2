/*
 * Walks one connected session through several screens in turn: the area list's search dialog, the
 * single-taxi map, an area's queue, the blocked-taxi list and the all-taxis map, each checked
 * against what run.dispatch serves. The numeric keypad is driven by clicking its buttons through
 * type. Both map activities are read through one reflective markers helper on their shared
 * MapActivity base. The order of steps matters: the area list must be shown before its search and
 * map buttons can be clicked, and markers are expected at the position given to moveTo.
 */
package com.quanenor.terminal.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.MapActivity;
import com.quanenor.terminal.activity.MapActivityAllTaxis;
import com.quanenor.terminal.activity.dialogs.TaxiSearchDialog;
import com.quanenor.terminal.activity.MapActivityTaxi;
import com.quanenor.terminal.types.BlockedTaxiType;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Taxis: the search by taxi or zone number, the blocked taxis, the taxis' positions on the map. */
@RunWith(RobolectricTestRunner.class)
public class TaxiSearchTest {

    private TerminalRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * Clicks the keypad buttons in the order given, so button1 then button7 enters 17.
     */
    private static void type(Dialog dialog, int... ids) {
        for (int id : ids) dialog.findViewById(id).performClick();
    }

    @Test
    public void findsATaxiAndAZoneListsBlockedTaxisAndShowsTaxiPositions() throws Exception {
        run = new TerminalRun(5150, 5151, 5250, "100017", "1234");
        // Written and committed before start(), so the setting is already stored when the terminal
        // comes up.
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_enable_driver_details_button", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2305, 21.0010);
        assertTrue(run.waitFor(() -> run.dispatch.areaOf(17) == 1, 15000));

        // the search: taxi 17 → the server's info for it
        run.main.showAreaView();
        run.idle();
        ListView areas = run.main.findViewById(R.id.fragment_area_list_lv);
        // Two rows must be listed before searching, which also shows that the area list has
        // loaded.
        assertTrue(run.waitFor(() -> areas.getAdapter().getCount() == 2, 15000));
        run.click(run.main, R.id.fragment_area_list_search);
        Dialog search = run.dialog(TaxiSearchDialog.class);
        type(search, R.id.numeric_keyboard_button1, R.id.numeric_keyboard_button7);
        search.findViewById(R.id.dialog_search_area_taxi_taxi_btn).performClick();
        TextView title = search.findViewById(R.id.dialog_search_area_taxi_title);
        assertTrue(run.waitFor(() -> title.getText().toString().contains("17"), 10000));
        TextView preferences = search.findViewById(R.id.dialog_search_area_taxi_driver_preferences);   // the taxi's own
        assertTrue(run.waitFor(() -> "Pets allowed".equals(preferences.getText().toString()), 10000));
        run.saveDialog("taxi-search");
        // that taxi on the map, followed through the server's position for it
        search.findViewById(R.id.dialog_search_area_taxi_map_btn).performClick();
        run.idle();
        Intent one = shadowOf(run.main).getNextStartedActivity();
        MapActivityTaxi taxiMap = Robolectric.buildActivity(MapActivityTaxi.class, one).setup().get();
        // The list may still be null or empty while the map fills it, hence both checks; exactly
        // one taxi, T17, is expected at the position given to moveTo.
        assertTrue(run.waitFor(() -> markers(taxiMap) != null && markers(taxiMap).size() == 1, 10000));
        assertEquals("T17", markers(taxiMap).get(0).getTextField());
        assertEquals(52.2305, markers(taxiMap).get(0).getGeometry().latitude(), 1e-6);

        // a zone number opens that area's queue: the Airport (area 4), no taxi in it
        run.click(run.main, R.id.fragment_area_list_search);
        search = run.dialog(TaxiSearchDialog.class);
        type(search, R.id.numeric_keyboard_button4);
        search.findViewById(R.id.dialog_search_area_taxi_area_btn).performClick();
        run.idle();
        TextView number = run.main.findViewById(R.id.fragment_area_details_number);
        ListView taxis = run.main.findViewById(R.id.fragment_area_details_taxis);
        // An empty queue shows (0/0) at the end of the number text and an adapter with no rows.
        assertTrue(run.waitFor(() -> number.getText().toString().endsWith("(0/0)") && taxis.getAdapter().getCount() == 0, 15000));

        // the blocked taxis the server holds
        run.main.showBlockedTaxiList();
        run.idle();
        ListView blocked = run.main.findViewById(R.id.fragment_blockade_taxi_list_lv);
        // A single blocked taxi, number 99, is expected; the adapter's items are BlockedTaxiType
        // objects.
        assertTrue(run.waitFor(() -> blocked.getAdapter().getCount() == 1, 10000));
        assertEquals(99, ((BlockedTaxiType) blocked.getAdapter().getItem(0)).number);

        // every taxi's position on the map, asked again on the map's timer
        run.main.showAreaView();
        run.idle();
        // The area list is shown again just above, because the map button is looked up in the main
        // activity's views.
        run.click(run.main, R.id.fragment_area_list_map);
        Intent intent = shadowOf(run.main).getNextStartedActivity();
        MapActivityAllTaxis map = Robolectric.buildActivity(MapActivityAllTaxis.class, intent).setup().get();
        assertTrue(run.waitFor(() -> markers(map) != null && markers(map).size() == 1, 10000));
        assertEquals("T17", markers(map).get(0).getTextField());
        assertEquals(21.0010, markers(map).get(0).getGeometry().longitude(), 1e-6);
    }

    /**
     * Reads the private taxiSymbols list declared on MapActivity itself, not on a subclass, so one
     * helper serves both MapActivityTaxi and MapActivityAllTaxis; the list may be null before the
     * map fills it.
     */
    @SuppressWarnings("unchecked")
    private static List<Symbol> markers(MapActivity map) {
        try {
            java.lang.reflect.Field f = MapActivity.class.getDeclaredField("taxiSymbols");
            f.setAccessible(true);
            return (List<Symbol>) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
