/*
 * Signs in, opens the simple stock list, waits for its single order and taps it. The
 * StockOrderDialog then fetches the order from the server and shows it. Pressing select must bring
 * four results: server status 2 for order 5003, taxi status 4, the order-selected toast, and 5003
 * as the active order.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.StockOrderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An order on stock: the list, its details from the server, taking it. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void stockOrderIsTakenFromTheList() throws Exception {
        run = new TerminalRun(6330, 6331, 6332, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showStockListSimple();
        // Polls up to 20 s until the list exists, has an adapter and holds exactly one order.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_stock_list_simple_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        }, 20000));
        run.save(run.main, "stock");
        // The shadow's performItemClick calls the list's item-click listener for position 0, which
        // opens the order's dialog.
        shadowOf((ListView) run.main.findViewById(R.id.fragment_stock_list_simple_lv)).performItemClick(0);
        // the dialog asks the server for the order and shows it
        boolean shown = run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof StockOrderDialog && run.dialogShowing()
                && CurrentOrderTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Marszalkowska"), 10000);
        // Read after the wait, so that a failure message can name the dialog on top and list its
        // texts.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details + " " + CurrentOrderTest.texts(details.getWindow().getDecorView()), shown);
        run.saveDialog("stock-order");
        // The select button must be visible before it is pressed.
        assertEquals(View.VISIBLE, details.findViewById(R.id.dialog_stock_order_details_select_btn).getVisibility());
        details.findViewById(R.id.dialog_stock_order_details_select_btn).performClick();
        // One poll covers both the dispatch server's status for 5003 and the local taxi status, so
        // both must have changed within 10 s.
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5003) == 2 && TaxiState.instance.getTaxiStatus() == 4, 10000));
        // The toast gets its own wait, since it can come after the status change.
        assertTrue(run.waitFor(() -> run.main.getString(R.string.order_has_been_selected).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Nested orderId: the active order's id object holds the number in its own orderId field.
        assertEquals(5003, TaxiState.instance.getActiveOrder().orderId.orderId);
    }
}
