/*
 * With the ask-for-driver preference set, connecting opens a driver selection dialog. Picking a
 * row must register that driver with the server, after which the taxi reaches status 1. The
 * dispatch side then asks whether the driver is still at work, and pressing the dialog's right
 * button must record a confirmation on the server.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.SelectDriverDialog;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The driver choice after the start, and the dispatcher's still-at-work check of the work time. */
@RunWith(RobolectricTestRunner.class)
public class DriverChoiceTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theDriverChosenAndTheWorkConfirmedReachTheServer() throws Exception {
        run = new TerminalRun(5970, 5971, 5972, "100017", "1234");
        // Written before run.start(), so the app reads it at launch and shows the selection
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_show_ask_for_driver_dialog", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.dialog(SelectDriverDialog.class) != null, 20000));
        run.saveDialog("select-driver");
        ListView drivers = run.dialog(SelectDriverDialog.class).findViewById(R.id.dialog_select_driver_drivers_listview);
        assertEquals("Piotr Lis", drivers.getAdapter().getItem(1));
        // Row 1 must map to driver id 1702 on the server side.
        drivers.performItemClick(null, 1, 1);
        assertTrue(run.waitFor(() -> run.dispatch.driverOf(17) == 1702, 10000));
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 1, 10000));

        run.dispatch.askStillAtWork(17, 30);
        assertTrue(run.waitFor(() -> run.dialog(MessageDialog.class) != null, 10000));
        run.saveDialog("still-at-work");
        run.dialog(MessageDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        // Any non-zero value counts as confirmed.
        assertTrue(run.waitFor(() -> run.dispatch.atWorkConfirmedOf(17) != 0, 10000));
    }
}
