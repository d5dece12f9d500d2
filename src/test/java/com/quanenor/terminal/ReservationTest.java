/*
 * Walks one terminal through two reservations. The single open order present after connecting is
 * later cancelled as 5004, and term order 5005 is taken from the term list; a regular offer is
 * then accepted so the taxi is busy. The home screen's reservation tab and the reservation screen
 * are checked while stepping between the two. A travel time is then sent for 5005, 5005 is closed
 * and 5004 cancelled, each confirmed by a status in run.dispatch and a toast. The steps must keep
 * this order, since each relies on the open orders in TaxiState.instance that the previous step
 * left.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.types.OrderType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The taxi's reservations: the home screen's tab and its buttons, the reservation screen, travel time, closing one and cancelling the other. */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Text gathered from the reservation details view; callers test it with contains.
     */
    private String screen() {
        return CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_my_order_reservation_details));
    }

    /** The home screen's reservation tab. */
    private View tab(View v) {
        // Depth-first search for a TextView whose text equals the RESERVATION string, checking the
        // view itself before its children.
        if (v instanceof TextView && run.main.getString(R.string.RESERVATION).equals(((TextView) v).getText().toString())) return v;
        // A child holding a match is searched twice, once to test and once to return it; the
        // result is the first match in child order, or null.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
            if (tab(((ViewGroup) v).getChildAt(k)) != null) return tab(((ViewGroup) v).getChildAt(k));
        return null;
    }

    @Test
    public void reservationsAreSteppedThroughClosedAndCancelled() throws Exception {
        run = new TerminalRun(6477, 6478, 6479, "100017", "1234");
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("DeliveryModeEnabled", "true").commit();
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_take_order_from_term_orders_time", "300").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        // Also waits for exactly one open order, so the reservation taken below makes two.
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1 && TaxiState.instance.getOpenOrders().size() == 1, 20000));
        run.moveTo(52.2100, 21.0200);   // at reservation 5005's pickup

        // a second reservation: term order 5005 taken from the list; the next state reply brings both
        run.main.showTermView();
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_term_list_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        }, 15000));
        ListView terms = run.main.findViewById(R.id.fragment_term_list_lv);
        // Picks 5005 by order id, so the test does not depend on its position in the list.
        for (int k = 0; k < terms.getAdapter().getCount(); k++)
            if (terms.getAdapter().getItem(k) instanceof OrderType && ((OrderType) terms.getAdapter().getItem(k)).orderId.orderId == 5005) shadowOf(terms).performItemClick(k);
        run.idle();
        // The select button in the term order's details dialog is what takes it for this taxi.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_term_order_details_select_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5005) == 7, 5000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getOpenOrders().size() == 2, 10000));

        // busy with an order: the home screen's reservation tab shows the first reservation, its buttons the next
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 15000));
        run.confirmDialog();
        // Status 4 after accepting the offer is the busy state in which the reservation tab is
        // checked.
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 10000));
        run.main.showHomeFragment();
        assertTrue(run.waitFor(() -> tab(run.main.findViewById(R.id.fragment_home_tab_bar1)) != null, 5000));
        tab(run.main.findViewById(R.id.fragment_home_tab_bar1)).performClick();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_my_reservation_simple_address) != null
                && CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_my_reservation_simple_address)).contains("Krucza 5"), 10000));
        View buttons = run.main.findViewById(R.id.fragment_my_reservation_simple_buttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Next moves the tab from the first reservation to the second, which the counter then
        // shows as "2 / 2".
        buttons.findViewById(R.id.reservation_button_next_btn).performClick();
        run.idle();
        assertTrue(CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_my_reservation_simple_address)).contains("Pulawska 20"));
        assertEquals("2 / 2", ((TextView) buttons.findViewById(R.id.reservation_button_reservations_number)).getText().toString());
        // The taxi stands at 5005's pickup, so the distance must format as zero.
        assertEquals(DistanceFormatter.formatDistance(run.app, 0), ((TextView) run.main.findViewById(R.id.fragment_my_reservation_simple_distance)).getText().toString());
        run.save(run.main, "reservation-tab");

        // the reservation screen opens on the one chosen
        run.main.showMyOrderReservation();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_my_order_reservation_details) != null && screen().contains("Pulawska 20"), 5000));
        run.save(run.main, "reservation");

        // travel time to the reservation shown: 30 minutes
        long asked = System.currentTimeMillis();
        run.main.findViewById(R.id.fragment_my_order_reservation_travel_time_btn).performClick();
        run.typeNumber("30");
        // A 29 to 31 minute window around the asked 30 minutes (1,800,000 ms) allows for the time
        // between reading the clock and the server storing the pickup.
        assertTrue(run.waitFor(() -> run.dispatch.pickupOf(5005) >= asked + 29 * 60000 && run.dispatch.pickupOf(5005) < asked + 31 * 60000, 5000));

        // closed: the server says so and the screen goes back to the one left
        run.main.findViewById(R.id.fragment_my_order_reservation_close_ok_btn).performClick();
        run.confirmDialog();
        // Closing must leave 5005 at status 5 in run.dispatch.
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5005) == 5
                && run.main.getString(R.string.order_reservation_was_closed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(run.waitFor(() -> TaxiState.instance.getOpenOrders().size() == 1 && screen().contains("Krucza 5"), 5000));
        // With one reservation left, the screen hides its buttons for moving between reservations.
        assertEquals(View.GONE, run.main.findViewById(R.id.fragment_my_order_reservation_buttons).getVisibility());

        // cancelled
        run.main.findViewById(R.id.fragment_my_order_reservation_cancel_btn).performClick();
        run.confirmDialog();
        // Cancelling must leave 5004 at status 6, unlike the 5 that closing gives.
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5004) == 6
                && run.main.getString(R.string.order_reservation_was_canceled).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(run.waitFor(() -> TaxiState.instance.getOpenOrders().isEmpty(), 5000));
    }
}
