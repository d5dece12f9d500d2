/*
 * Drives one connected terminal through four offers in sequence, checking both the dialog on
 * screen and what run.dispatch recorded for each order. Preferences are written before run.start
 * so the offer timeout and the distance line apply from the first offer. The test connects, waits
 * for status 1 and a location, then switches to status 2, after which offers arrive one after
 * another. Each phase waits for the previous one's result, and reads the newest dialog through
 * ShadowDialog. The run field is shared with stop, which ends the terminal after the test.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.activity.dialogs.TermReservationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Order offers from the stand-in server to a free taxi: reject with a reason, the auto-reject timeout, a reservation, a term reservation. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * True only while the most recently created dialog is an offer dialog that is still shown; a
     * dismissed offer, or a newer dialog of another type, makes it false.
     */
    private boolean offerShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof NewOrderDialog && d.isShowing();
    }

    @Test
    public void offersAreRejectedWithAReasonTimedOutAndAccepted() throws Exception {
        run = new TerminalRun(6310, 6311, 6312, "100017", "1234");
        // The timeout is stored as the string "4" before start; the offer that is left to time out
        // below depends on it expiring within the test's waits.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_new_order_dialog_timeout", "4").commit();
        // Turns on the offer dialog's distance line, which the first offer's check reads.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowOrderDetailsOnNewOrderDialogDistance", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2305, 21.0010);   // at the first order's pickup
        assertTrue(run.waitFor(() -> TaxiState.instance.getLocation() != null, 5000));
        // The status change opens a confirmation dialog, and offers only start once confirmDialog
        // accepts it.
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();

        // the first waiting order is offered; decline shows the server's two reject reasons
        assertTrue(run.waitFor(this::offerShowing, 15000));
        // Kept so the next phase can tell a newer offer dialog from this one by identity.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(5001, TaxiState.instance.getPendingOrder().orderId.orderId);
        // The taxi stands at the pickup, so the distance must be zero; comparing against
        // DistanceFormatter's own output keeps the check free of units and wording.
        assertEquals(DistanceFormatter.formatDistance(run.app, 0), ((TextView) offer.findViewById(R.id.dialog_new_order_simple_distance)).getText().toString());
        // The left button here reveals the reject reasons list instead of closing the dialog.
        offer.findViewById(R.id.left_bottom_btn).performClick();
        ListView reasons = offer.findViewById(R.id.dialog_new_order_reject_reasons_listview);
        assertEquals(View.VISIBLE, reasons.getVisibility());
        assertEquals(2, reasons.getAdapter().getCount());
        // List item 1 must reach the server as reason 2; in this data, a reason's id is its list
        // index plus one (the term reservation's item 0 gives reason 1).
        shadowOf(reasons).performItemClick(1);
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 0 && run.dispatch.reasonOf(5001) == 2, 5000));

        // the next order is left to time out: the service rejects it by itself
        assertTrue(run.waitFor(() -> offerShowing() && ShadowDialog.getLatestDialog() != offer, 15000));
        // No button is pressed; reason -1 is what run.dispatch holds when the service rejects the
        // offer by itself.
        assertTrue(run.waitFor(() -> run.dispatch.reasonOf(5002) == -1, 10000));
        assertEquals(0, run.dispatch.statusOf(5002));

        // then the reservation nobody has: accepted, the server keeps it for this taxi and says so
        assertTrue(run.waitFor(() -> offerShowing() && TaxiState.instance.getSecondOrder() != null, 15000));
        // The right button accepts the offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5005) == 7, 5000));
        assertTrue(run.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.dialog_base_content) != null
                && ((TextView) d.findViewById(R.id.dialog_base_content)).getText().toString().contains("Pulawska")), 5000));
        run.saveDialog("reservation-accepted");

        // the term reservation comes as such; declined with the first reason
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TermReservationDialog && run.dialogShowing(), 15000));
        Dialog term = ShadowDialog.getLatestDialog();
        assertEquals(5006, TaxiState.instance.getThirdOrder().orderId.orderId);
        term.findViewById(R.id.left_bottom_btn).performClick();
        // The term reservation dialog has its own reject list id, separate from the offer dialog's
        // list.
        shadowOf((ListView) term.findViewById(R.id.dialog_new_order_term_reservation_reject_reasons_list)).performItemClick(0);
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5006) == 0 && run.dispatch.reasonOf(5006) == 1, 5000));
    }
}
