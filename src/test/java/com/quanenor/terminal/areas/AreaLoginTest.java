package com.quanenor.terminal.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.EnterDestinationAreaIdDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.SelectStandDialog;
import com.quanenor.terminal.types.KeyValue;
import com.quanenor.terminal.util.AppPreferences;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Logging into an area by hand (by its name) and onto a stand, the queue positions the server reports, leaving the stand; the left menu's items whole on a small screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")   // a small screen, where menu titles take two lines
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as drawn
public class AreaLoginTest {

    private TerminalRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    @Test
    public void logsIntoAnAreaAndOntoAStandAndShowsTheQueuePositions() throws Exception {
        run = new TerminalRun(5140, 5141, 5240, "100017", "1234");
        // the terminal's configuration: manual area login, stand name and queue shown; the area queue on
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableManualAreaLogin", "true").putString("UseAreaNames", "true").putString("ShowStandNameAndQueue", "true").putString("AreaPauseTime", "10").commit();
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_enable_area_queue", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // the stand names came with the settings of the driver service
        assertEquals("Airport Terminal A", AppPreferences.getStandName(2));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 2, 10000));

        // the state panel's area block → the areas by the names the driver service sent → the Airport (area 4)
        run.click(run.main, R.id.fragment_state_first_block_right);
        ListView names = run.dialog(EnterDestinationAreaIdDialog.class).findViewById(R.id.dialog_enter_destination_area_id_list);
        assertEquals(3, names.getCount()); // Airport, Centre, outside the map
        assertEquals("Airport", ((KeyValue) names.getAdapter().getItem(0)).value);
        names.performItemClick(null, 0, 0);
        run.idle();
        assertTrue(run.waitFor(() -> run.dispatch.areaOf(17) == 4, 10000));
        TextView area = run.main.findViewById(R.id.fragment_state_text_view_area_id);
        assertTrue(run.waitFor(() -> area.getText().toString().equals("Airport"), 5000));
        // first in the area's queue, at no stand
        TextView queue = run.main.findViewById(R.id.fragment_state_text_view_position_in_queue);
        assertTrue(run.waitFor(() -> queue.getText().toString().equals("1 / -"), 10000));

        // onto the stand by its name
        run.main.showStandDialog();
        run.idle();
        Dialog stands = run.dialog(SelectStandDialog.class);
        ListView list = stands.findViewById(R.id.dialog_select_stand_stands_listview);
        int airport = -1;
        for (int k = 0; k < list.getAdapter().getCount(); k++) if ("Airport Terminal A".equals(list.getAdapter().getItem(k))) airport = k;
        assertTrue(airport >= 0);
        list.performItemClick(null, airport, 0);
        run.idle();
        assertTrue(run.waitFor(() -> run.dispatch.standOf(17) == 2, 10000));
        TextView stand = run.main.findViewById(R.id.fragment_state_text_view_stand_name);
        assertTrue(run.waitFor(() -> stand.getText().toString().equals("Airport Terminal A"), 5000));
        assertTrue(run.waitFor(() -> queue.getText().toString().equals("1 / 1"), 10000));
        run.save(run.main, "stand");

        // leaving the stand
        run.main.showStandDialog();
        run.idle();
        run.dialog(SelectStandDialog.class).findViewById(R.id.dialog_select_stand_leave_btn).performClick();
        run.idle();
        assertTrue(run.waitFor(() -> run.dispatch.standOf(17) == 0, 10000));
        assertTrue(run.waitFor(() -> queue.getText().toString().equals("1 / -"), 10000));

        // the area pause, from the left menu's tools: the server's word on the area
        android.view.ViewGroup groups = run.main.findViewById(R.id.fragment_menu_left_items);
        for (int g = 0; g < groups.getChildCount(); g++) {   // every item shows whole, below the whole row above it
            android.widget.GridView grid = groups.getChildAt(g).findViewById(R.id.menu_item_group_items);
            assertEquals("every item shows, not just the first row", grid.getCount(), grid.getChildCount());
            for (int k = 0, columns = grid.getNumColumns(); k < grid.getChildCount(); k++) {
                assertTrue(grid.getChildAt(k).getBottom() <= grid.getHeight()
                        && ((TextView) grid.getChildAt(k).findViewById(R.id.menu_item_text_view)).getLineCount() <= 2);
                for (int above = k - k % columns - columns; above >= 0 && above < k - k % columns; above++)
                    assertTrue(grid.getChildAt(above).getBottom() <= grid.getChildAt(k).getTop());
            }
        }
        android.widget.GridView tools = groups.getChildAt(0).findViewById(R.id.menu_item_group_items);
        for (int k = 0; k < tools.getCount(); k++)
            if (run.main.getString(R.string.areapause).equals(((com.quanenor.terminal.activity.others.MenuItem) tools.getAdapter().getItem(k)).getTitle()))
                tools.performItemClick(null, k, 0);
        assertTrue(run.waitFor(() -> run.dialog(MessageDialog.class) != null && "No pause in Airport".equals(
                ((TextView) run.dialog(MessageDialog.class).findViewById(R.id.dialog_base_content)).getText().toString()), 10000));
    }
}
