package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.OrderTaxiDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An order for a customer on the street goes to the server with the typed phone as its phone; the order history and last orders. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void orderForACustomerReachesTheServerWithItsPhone() throws Exception {
        run = new TerminalRun(6350, 6351, 6352, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showAddOrderDialog();
        run.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof OrderTaxiDialog);
        ((EditText) d.findViewById(R.id.dialog_order_taxi_street_et)).setText("Hoza 1");
        ((EditText) d.findViewById(R.id.dialog_order_taxi_phone_number_et)).setText("600700800");
        ((EditText) d.findViewById(R.id.dialog_order_taxi_comment_et)).setText("gate 2");
        d.findViewById(R.id.dialog_order_taxi_order_taxi_btn).performClick();
        // The send is asynchronous, so the wait is on the phone field; the comment is read only
        // after it, with no wait of its own.
        assertTrue(run.waitFor(() -> run.dispatch.orderField(90001, "phone") != null, 5000));
        assertEquals("600700800", run.dispatch.orderField(90001, "phone"));
        assertEquals("gate 2", run.dispatch.orderField(90001, "comment"));

        // order history for the current month (the period choice): the order finished a few minutes ago, then its details
        run.main.showHistoryView();
        // The history fragment appears asynchronously, so the spinner is awaited before use; index
        // 2 relies on the spinner's item order.
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_order_history_spinner) != null, 5000));
        ((Spinner) run.main.findViewById(R.id.fragment_order_history_spinner)).setSelection(2);
        // Exactly one row is expected, and the count check also shows that the reload triggered by
        // the selection has run.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_order_history_list_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        }, 10000));
        run.save(run.main, "history");
        // The shadow's performItemClick calls the list's item-click listener for row 0; the wait
        // then searches the texts of the whole window for the street shown in the details.
        shadowOf((ListView) run.main.findViewById(R.id.fragment_order_history_list_lv)).performItemClick(0);
        assertTrue(run.waitFor(() -> CurrentOrderTest.texts(run.main.getWindow().getDecorView()).contains("Koszykowa"), 10000));
        run.save(run.main, "history-details");

        // last orders: the same finished order, done
        run.main.showLastList();
        // One wait covers the count, the street and the closed-ok state string, since the list
        // fills asynchronously.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_last_list_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1
                    && CurrentOrderTest.texts(l).contains("Hoza 50") && CurrentOrderTest.texts(l).contains(run.main.getString(R.string.order_state_closed_ok));
        }, 10000));
    }
}
