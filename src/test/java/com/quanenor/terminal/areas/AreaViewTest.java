/*
 * Runs one connected terminal through the area screens. The taxi moves into area 1 and goes free;
 * the home tabs then show the area summary, one area's taxis in a dialog, and the taxis in its own
 * area. The area list comes from the server on the screen's timer, its grid or list mode is
 * toggled, and one area's details are opened. The taxi row's context menu leads to the taxi map,
 * the info dialog and the message thread, and the area map's private fields are read by
 * reflection. Last, the chosen mode is read back from the preferences once the area screen is
 * left.
 */
package com.quanenor.terminal.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MapActivityTaxisInArea;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.util.AppPreferences;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The areas screen: the queues the server holds, one area's taxis, refreshed on the screen's timers. */
@RunWith(RobolectricTestRunner.class)
public class AreaViewTest {

    private TerminalRun run;

    /**
     * The field is looked up on MapActivity, so only fields declared there can be read, and the
     * object passed must be a MapActivity. Reflection failures become an AssertionError, so the
     * test fails without a checked exception. The unchecked cast lets the caller's variable fix T;
     * a wrong type shows up as a ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = com.quanenor.terminal.activity.MapActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The context menu always opens on the list's first row. The menu shows as an AlertDialog
     * whose adapter holds MenuItems; the row whose item id matches is clicked. If none matches,
     * nothing is clicked and the caller's later wait fails.
     */
    private void pick(ListView taxis, int item) throws InterruptedException {
        taxis.showContextMenuForChild(taxis.getChildAt(0));
        run.idle();
        ListView menu = run.dialog(android.app.AlertDialog.class).getListView();
        for (int k = 0; k < menu.getCount(); k++)
            if (((android.view.MenuItem) menu.getAdapter().getItem(k)).getItemId() == item) menu.performItemClick(null, k, 0);
        run.idle();
    }

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    @Test
    public void listsTheQueuesAndShowsTheTaxisInAnArea() throws Exception {
        run = new TerminalRun(5130, 5131, 5230, "100017", "1234");
        // The map style points at a test asset, and the area queue is switched on.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_map_style_url", "asset://test-style.json")
                .putBoolean("pref_key_enable_area_queue", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2305, 21.0010); // in the Centre (area 1)
        // Taxi 17 is the terminal's taxi as the dispatch server sees it; up to 15 s for it to
        // report area 1.
        assertTrue(run.waitFor(() -> run.dispatch.areaOf(17) == 1, 15000));
        // the state panel's map icon: the taxi is in an area (before any area's details were opened)
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_state_text_view_area_iv).getVisibility() == android.view.View.VISIBLE, 5000));
        run.main.changeTaxiStatus(2, true); // free
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 2, 10000));

        // the home tabs: the area summary (taxis per area; a tap shows the area's taxis) and the taxis in my area
        android.widget.LinearLayout tabs = run.main.findViewById(R.id.tab_bar_items_layout);
        // The first tab is the area summary.
        tabs.getChildAt(0).performClick();
        run.idle();
        // The fragment's view may not exist yet, so it is looked up inside the wait before its
        // count of 2 is read.
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_area_summary_simple_areas) != null
                && ((android.widget.GridView) run.main.findViewById(R.id.fragment_area_summary_simple_areas)).getCount() == 2, 15000));
        ((android.widget.GridView) run.main.findViewById(R.id.fragment_area_summary_simple_areas)).performItemClick(null, 0, 0);
        run.idle();
        android.app.Dialog details = run.dialog(com.quanenor.terminal.activity.dialogs.AreaDetailsDialog.class);
        ListView inDialog = details.findViewById(R.id.dialog_area_details_taxis);
        // The adapter stays null until the area's taxis arrive, hence the null check.
        assertTrue(run.waitFor(() -> inDialog.getAdapter() != null && inDialog.getAdapter().getCount() == 1, 15000));
        details.dismiss();
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        run.idle();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_area_details_simple_taxis) != null
                && ((ListView) run.main.findViewById(R.id.fragment_area_details_simple_taxis)).getCount() == 1, 15000));

        // Set before the area screen opens; it comes back later in brackets in the taxi row's
        // label.
        run.service.setDestinationArea(4); // the destination area: the Airport
        run.main.showAreaView();
        run.idle();
        ListView list = run.main.findViewById(R.id.fragment_area_list_lv);
        // the list's timer asks for the areas; the server holds two
        android.view.View progress = run.main.findViewById(R.id.fragment_area_list_progress);
        assertTrue(run.waitFor(() -> list.getAdapter().getCount() == 2 && progress.getVisibility() != android.view.View.VISIBLE, 15000));
        // Records the starting mode: grid when the list is hidden. The toggle must flip the list's
        // visibility, and the last assertion expects the flipped mode to be stored.
        boolean grid = list.getVisibility() != android.view.View.VISIBLE;
        run.click(run.main, R.id.fragment_area_list_type); // grid <-> list
        assertEquals(grid, list.getVisibility() == android.view.View.VISIBLE);
        list.performItemClick(null, 0, 0);
        run.idle();
        TextView number = run.main.findViewById(R.id.fragment_area_details_number);
        TextView share = run.main.findViewById(R.id.fragment_area_details_share);
        // taxi 17 is the one taxi in the Centre
        assertTrue(run.waitFor(() -> number.getText().toString().endsWith("(1/1)"), 15000));
        assertEquals("0/1", share.getText().toString());
        ListView taxis = run.main.findViewById(R.id.fragment_area_details_taxis);
        assertEquals(1, taxis.getAdapter().getCount());
        // The row shows the taxi number followed by its destination area, set to 4 earlier.
        assertEquals("17 (" + com.quanenor.terminal.util.display.AreaLabels.nameOf(4) + ")",
                ((TextView) taxis.getChildAt(0).findViewById(R.id.taxi_short_view_tv)).getText().toString());
        run.save(run.main, "area-details");

        // the taxi's context menu: show on map
        run.idle();
        pick(taxis, R.id.taxi_menu_show_on_map);
        // getNextStartedActivity removes the intent it returns, so the map button's intent is the
        // next one returned.
        Intent taxiMap = shadowOf(run.main).getNextStartedActivity();
        assertEquals(com.quanenor.terminal.activity.MapActivityTaxi.class.getName(), taxiMap.getComponent().getClassName());
        assertEquals(17, taxiMap.getIntExtra("taxiId", 0));

        // the area's map: its outline from the stored contours, its taxis, on the style from the settings
        run.click(run.main, R.id.fragment_area_details_map);
        Intent intent = shadowOf(run.main).getNextStartedActivity();
        assertEquals(MapActivityTaxisInArea.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start activities from intents, so the map activity is built by hand
        // from the captured intent.
        MapActivityTaxisInArea map = Robolectric.buildActivity(MapActivityTaxisInArea.class, intent).setup().get();
        // The map's annotations are filled in after setup, so both fields are polled until they
        // are set.
        assertTrue(run.waitFor(() -> field(map, "areaFills") != null && field(map, "taxiSymbols") != null, 5000));
        List<Line> outlines = field(map, "areaFills");
        assertEquals(1, outlines.size());
        // area 1's outline, closed: 52.2400 20.9900 first and last
        List<Point> points = outlines.get(0).getGeometry().coordinates();
        // Five points, with the first repeated as the last to close the ring.
        assertEquals(5, points.size());
        assertEquals(52.24, points.get(0).latitude(), 1e-6);
        assertEquals(20.99, points.get(0).longitude(), 1e-6);
        List<Symbol> markers = field(map, "taxiSymbols");
        assertEquals(1, markers.size());
        assertEquals("T17", markers.get(0).getTextField());
        assertEquals(52.2305, markers.get(0).getGeometry().latitude(), 1e-6);
        // The style loaded is the one from the preference set at the start.
        assertEquals("asset://test-style.json", ((MapboxMap) field(map, "mapboxMap")).getStyle().getUri());

        // the menu's info: the server's word on the taxi; its message: the thread with that taxi, written to it
        pick(taxis, R.id.taxi_menu_info);
        android.app.Dialog info = run.dialog(com.quanenor.terminal.activity.dialogs.TaxiSearchDialog.class);
        // The expected title is built with the same label function the dialog uses, so the test
        // does not hard-code the area's name.
        String centre = com.quanenor.terminal.util.display.AreaLabels.labelFor(1, true, false);
        assertTrue(run.waitFor(() -> centre.equals(((TextView) info.findViewById(R.id.dialog_search_area_taxi_title_area)).getText().toString()), 10000));
        info.dismiss();
        pick(taxis, R.id.taxi_menu_send_message);
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.header_title) != null
                && "Taxi 17".equals(((TextView) run.main.findViewById(R.id.header_title)).getText().toString()), 10000));
        run.click(run.main, R.id.fragment_message_list_new_message_btn);
        // The new-message dialog names its receiver from the taxi_title string plus " 17".
        assertEquals(run.main.getString(R.string.taxi_title) + " 17", ((TextView) run.dialog(com.quanenor.terminal.activity.dialogs.NewMessageDialog.class)
                .findViewById(R.id.dialog_new_message_taxi_tv)).getText().toString());

        // the list or grid choice is kept when the screen is left
        run.main.showBlockedTaxiList();
        run.idle();
        assertEquals(!grid, AppPreferences.isUseAreaGridView());
    }
}
