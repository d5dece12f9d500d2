package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.OrderHistorySummaryDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The server's info log of a cancelled order (162), its order from the server; the order history summary. */
@RunWith(RobolectricTestRunner.class)
public class InfoLogTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Reads the text of a view inside the dialog; it fails with ClassCastException if the id is
     * not a TextView and with NullPointerException if the id is absent.
     */
    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void infoLogShowsItsOrderAndHistorySummaryCounts() throws Exception {
        run = new TerminalRun(6480, 6481, 6482, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // The first confirmDialog answers the status change; the second accepts the offer once
        // NewOrderDialog is showing.
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 15000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 10000));
        // cancelled with the first reason
        run.main.showDriverDialog();
        run.idle();
        // Picking row 0 of the reject-reason list cancels the order; the info log fills only when
        // the server answers, hence the wait.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_order_reject_reasons_listview)).performItemClick(0);
        assertTrue(run.waitFor(() -> !TaxiState.instance.getInfoLog().isEmpty(), 10000));

        // the info log: the server's entry, then its order from the server
        run.main.showInfoLogView();
        // The list is awaited until its texts include the entry for order 5001; clicking row 0
        // then shows that entry's order in the details pane.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_info_log_list_lv);
            return l != null && l.getAdapter() != null && CurrentOrderTest.texts(l).contains("Order 5001 closed: cancelled");
        }, 5000));
        shadowOf((ListView) run.main.findViewById(R.id.fragment_info_log_list_lv)).performItemClick(0);
        assertTrue(run.waitFor(() -> CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_info_log_details_order)).contains("Zlota Warszawa"), 5000));
        run.save(run.main, "info-log");

        // this month's history: the order finished before (done: no state shown), and this one, cancelled; the summary counts them
        run.main.showHistoryView();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_order_history_spinner) != null, 5000));
        ((Spinner) run.main.findViewById(R.id.fragment_order_history_spinner)).setSelection(2);
        // Two rows are expected: the resignation string must appear and the transfer string must
        // not, so neither row is shown as transferred.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_order_history_list_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2
                    && CurrentOrderTest.texts(l).contains(run.main.getString(R.string.order_state_closed_by_resignation))
                    && !CurrentOrderTest.texts(l).contains(run.main.getString(R.string.order_state_transfer));
        }, 10000));
        // Clicking the count view opens the summary; run.idle lets it show before it is fetched by
        // class.
        run.main.findViewById(R.id.fragment_order_history_list_count).performClick();
        run.idle();
        Dialog summary = run.dialog(OrderHistorySummaryDialog.class);
        run.saveDialog("history-summary");
        // The expected texts are built from the same format strings with the counts filled in (2
        // in all, 1 finished from the system, 1 resigned), so the asserts do not depend on the
        // language.
        assertEquals(run.main.getString(R.string.order_history_summary_total, 2), text(summary, R.id.dialog_order_history_summary_total_tv));
        assertEquals(run.main.getString(R.string.order_history_summary_ok_system, 1), text(summary, R.id.dialog_order_history_summary_ok_system_tv));
        assertEquals(run.main.getString(R.string.order_history_summary_resignation, 1), text(summary, R.id.dialog_order_history_summary_resignation_tv));
        // Only the presence of 25 is checked, which leaves the currency and number format free.
        assertTrue(text(summary, R.id.dialog_order_history_summary_amount_tv).contains("25"));

        // the entry viewed, once left, is not the taxi's current order
        assertNull(TaxiState.instance.getCurrentOrder());
    }
}
