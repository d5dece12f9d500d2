/*
 * Exercises two account screens against the dispatch side. On the preference list, switching one
 * entry on and saving must send the set of preference ids for taxi 17; the balance screen must
 * show the server's balance and priority. Every step waits for the server's data first, because
 * the screens fill their views some time after they open.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.types.PreferenceSetting;
import com.quanenor.terminal.util.AppPreferences;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Driver preferences and balance, each through its screen and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriverAccountTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Linear scan that returns the first adapter position whose item passes row, or -1 when none
     * does. The waits use >= 0 to mean the entry has arrived.
     */
    private int positionOf(ListView list, java.util.function.Predicate<Object> row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row.test(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    @Test
    public void preferencesAndBalanceGoThroughTheServer() throws Exception {
        run = new TerminalRun(5750, 5751, 5760, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // driver preferences: the server's list, "Child seat" switched on, saved to the server
        run.main.openDriverPreferences();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_my_preferences_list_lv) != null, 5000));
        ListView preferences = run.main.findViewById(R.id.fragment_my_preferences_list_lv);
        // Rows without a type are skipped by the null test before the name is read.
        assertTrue(run.waitFor(() -> positionOf(preferences, o -> ((PreferenceSetting) o).type != null && "Child seat".equals(((PreferenceSetting) o).type.name)) >= 0, 10000));
        assertTrue(positionOf(preferences, o -> ((PreferenceSetting) o).type != null && "Speaks English".equals(((PreferenceSetting) o).type.name)) >= 0);
        run.save(run.main, "driver-preferences");
        int childSeat = positionOf(preferences, o -> ((PreferenceSetting) o).type != null && "Child seat".equals(((PreferenceSetting) o).type.name));
        // The click switches the entry on, and the save button then sends the whole selection.
        preferences.performItemClick(null, childSeat, 0);
        run.click(run.main, R.id.fragment_my_preferences_list_save_btn);
        assertTrue(run.waitFor(() -> run.dispatch.preferencesOf(17).contains(2), 10000));
        // Id 1 must still be in the saved set next to the newly added id 2.
        assertTrue(run.dispatch.preferencesOf(17).contains(1));
        // orders are matched against the saved ones
        assertTrue(run.waitFor(() -> AppPreferences.getMyPreferenceKeys().contains("Child seat"), 5000));

        // balance from the server
        run.main.openBalance();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_taxi_balance_balance_tv) != null, 5000));
        TextView balance = run.main.findViewById(R.id.fragment_taxi_balance_balance_tv);
        // contains rather than equals accepts any formatting around the amount.
        assertTrue(run.waitFor(() -> balance.getText().toString().contains("125"), 10000));
        run.save(run.main, "balance");
        assertEquals("Gold", ((TextView) run.main.findViewById(R.id.fragment_taxi_balance_taxi_priority_tv)).getText().toString());

    }
}
