/*
 * Turns on the stock buttons in the configuration and the stock distance filter in the
 * preferences, signs in, and sends GPS fixes until the dispatch server puts taxi 17 in area 4. The
 * dispatcher then puts order 5011 on the stock. The test follows the banner into the
 * StockOrderDialog, rejects the order and waits for the server to record it. Finally it checks
 * that the simple stock list holds no order at the first range and one at the second.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.StockOrderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new order on the stock: the banner, its order turned down; the stock list's distance filter. */
@RunWith(RobolectricTestRunner.class)
public class StockNotificationTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Polls up to 10 s until the simple stock list exists, has an adapter and holds exactly count
     * items; false on timeout.
     */
    private boolean listed(int count) throws InterruptedException {
        return run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_stock_list_simple_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == count;
        }, 10000);
    }

    @Test
    public void stockBannerRejectAndDistanceFilter() throws Exception {
        run = new TerminalRun(6474, 6475, 6476, "100017", "1234");
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowMarketButtonInStandByState", "true")
                .putString("ShowSelectOrderFromStockInStandByState", "true").commit();
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_show_stock_distance_filter", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // Sends the same fix up to 20 times, since a fix sent before the app listens is lost and
        // the server's area can lag behind. Each round waits up to 1 s for area 4.
        for (int k = 0; k < 20 && run.dispatch.areaOf(17) != 4; k++) {   // at the airport, 7 km from the stock orders
            run.moveTo(52.1700, 20.9700);
            run.waitFor(() -> run.dispatch.areaOf(17) == 4, 1000);
        }
        // Fails here if all 20 rounds ended without area 4.
        assertEquals(4, run.dispatch.areaOf(17));

        // the dispatcher puts order 5011 on the stock: the banner shows it, its details open, it is turned down
        run.dispatch.putOnStock(5011);
        View banner = run.main.findViewById(R.id.fragment_center_notification_layout);
        // CurrentOrderTest.texts gathers the text under a view. The banner must be visible and
        // carry the text of order 5011.
        assertTrue(run.waitFor(() -> banner.getVisibility() == View.VISIBLE && CurrentOrderTest.texts(banner).contains("Widok"), 10000));
        run.save(run.main, "stock-banner");
        banner.findViewById(R.id.fragment_center_notification_show_button).performClick();
        run.idle();
        Dialog d = run.dialog(StockOrderDialog.class);
        assertTrue(CurrentOrderTest.texts(d.getWindow().getDecorView()).contains("Widok"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_stock_order_details_reject_btn).getVisibility());
        d.findViewById(R.id.dialog_stock_order_details_reject_btn).performClick();
        // The reject must reach the dispatch server, which records it for order 5011 and driver
        // 17.
        assertTrue(run.waitFor(() -> run.dispatch.rejectedBy(5011, 17), 5000));

        // the list: within 5 km nothing, within 10 km the stock order 5003 (5011 turned down)
        run.main.showStockListSimple();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_stock_list_simple_spinner) != null, 5000));
        Spinner range = run.main.findViewById(R.id.fragment_stock_list_simple_spinner);
        assertEquals(View.VISIBLE, run.main.findViewById(R.id.fragment_stock_list_simple_range_filter).getVisibility());
        // With the taxi 7 km from the stock orders, position 0 lists none and position 1 lists
        // exactly one, since 5011 was rejected.
        range.setSelection(0);
        assertTrue(listed(0));
        range.setSelection(1);
        assertTrue(listed(1));
    }
}
