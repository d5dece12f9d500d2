/*
 * Sets the term-order horizon to 300 minutes, signs in and opens the term view. Tapping order 5005
 * must switch the ViewAnimator to another pane and open an OrderDetailsDialog, whose select button
 * gives the order server status 7. Own reservation 5004 is then rejected through the
 * TermReservationDialog's reason list. Once 5005 appears among own reservations, it is closed
 * through the close dialog and ends at server status 5.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ViewAnimator;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.OrderDetailsDialog;
import com.quanenor.terminal.activity.dialogs.TermReservationDialog;
import com.quanenor.terminal.types.OrderType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Term (pre-booked) orders: the list, the details pane, taking one, rejecting and closing own reservations. */
@RunWith(RobolectricTestRunner.class)
public class TermTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Looked up on the main screen at each call; null until the term view's layout is shown, which
     * the first wait allows for.
     */
    private ListView list(int id) {
        return run.main.findViewById(id);
    }

    /**
     * Casts only the items that are OrderType and skips any other rows; returns -1 when the order
     * is not in the list.
     */
    private int positionOf(ListView l, long orderId) {
        for (int k = 0; k < l.getAdapter().getCount(); k++)
            if (l.getAdapter().getItem(k) instanceof OrderType && ((OrderType) l.getAdapter().getItem(k)).orderId.orderId == orderId) return k;
        return -1;
    }

    @Test
    public void termOrdersAreTakenRejectedAndClosed() throws Exception {
        run = new TerminalRun(6340, 6341, 6342, "100017", "1234");
        // the driver takes term orders up to five hours ahead
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_take_order_from_term_orders_time", "300").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showTermView();
        // Waits up to 15 s for the term list to exist and to contain order 5005.
        assertTrue(run.waitFor(() -> list(R.id.fragment_term_list_lv) != null && positionOf(list(R.id.fragment_term_list_lv), 5005) >= 0, 15000));
        run.save(run.main, "term-list");
        ViewAnimator panes = run.main.findViewById(R.id.fragment_term_view_viewanimator);
        // Recorded so the test can show that the tap changes the displayed pane.
        int pane = panes.getDisplayedChild();
        shadowOf(list(R.id.fragment_term_list_lv)).performItemClick(positionOf(list(R.id.fragment_term_list_lv), 5005));
        run.idle();
        // the tap opens the details pane and the order's dialog; select takes it as this taxi's reservation
        assertTrue(pane != panes.getDisplayedChild());
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof OrderDetailsDialog);
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.dialog_term_order_details_select_btn).getVisibility());
        details.findViewById(R.id.dialog_term_order_details_select_btn).performClick();
        // Select makes 5005 this taxi's reservation, seen on the server as status 7.
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5005) == 7, 5000));

        // own reservation 5004 from the reservation list: rejected with the second reason
        assertTrue(run.waitFor(() -> positionOf(list(R.id.fragment_term_list_reservation_lv), 5004) >= 0, 10000));
        shadowOf(list(R.id.fragment_term_list_reservation_lv)).performItemClick(positionOf(list(R.id.fragment_term_list_reservation_lv), 5004));
        run.idle();
        Dialog reservation = ShadowDialog.getLatestDialog();
        assertTrue(reservation instanceof TermReservationDialog);
        // The left button opens the reject reasons rather than rejecting at once. Position 1 is
        // the second reason, which the server records as 2, and the order goes to status 6.
        reservation.findViewById(R.id.left_bottom_btn).performClick();
        shadowOf((ListView) reservation.findViewById(R.id.dialog_new_order_term_reservation_reject_reasons_list)).performItemClick(1);
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5004) == 6 && run.dispatch.reasonOf(5004) == 2, 5000));

        // the taken one is closed
        assertTrue(run.waitFor(() -> positionOf(list(R.id.fragment_term_list_reservation_lv), 5005) >= 0, 10000));
        ListView mine = list(R.id.fragment_term_list_reservation_lv);
        // Passes the order's id object, not its number, to the close dialog; confirming it leaves
        // 5005 at server status 5.
        run.main.showCloseReservationDialog(((OrderType) mine.getAdapter().getItem(positionOf(mine, 5005))).orderId);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5005) == 5, 5000));
    }
}
