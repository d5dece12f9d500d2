/*
 * Drives one accepted order from start to finish through a TerminalRun and checks each driver
 * action by reading the order status that the dispatch side records. The steps must run in this
 * order, because each one waits on the status the step before it produced: connect, go free,
 * accept the offer, ring the bell, report the customer in the car, cancel with a reason, then
 * answer the pickup-time question for the next offer. App state is read from the global
 * TaxiState.instance and ShadowDialog.getLatestDialog(), and stop() ends the run after the test.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.CancelOrderDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.PickupTimeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An accepted order from the offer to its end: the order screen, bell, customer in car, cancel with a reason; pickup time. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Collects the text of every visible TextView under v, depth first, one per line. A child that
     * is not VISIBLE is skipped with its whole subtree, so the result follows what the screen
     * shows.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
                if (((ViewGroup) v).getChildAt(k).getVisibility() == View.VISIBLE) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    @Test
    public void acceptedOrderGoesThroughItsStepsToTheServer() throws Exception {
        run = new TerminalRun(6320, 6321, 6322, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // Going to taxi status 2 (free) opens a confirmation dialog, and confirmDialog accepts it.
        // Only after that is the new-order offer awaited.
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();

        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 15000));
        run.confirmDialog();
        // the server gives the order to the taxi (busy, 4) and the app shows it
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder() != null, 10000));
        // The server's order status uses its own numbers, separate from the taxi status: 2 after
        // acceptance, 3 after the bell, 4 after the customer is in the car and 6 on cancel.
        assertEquals(2, run.dispatch.statusOf(5001));
        run.main.showMyOrder();
        run.idle();
        run.save(run.main, "my-order");
        // The text of the whole visible window is used as the assertion message, so a failure
        // prints everything the screen showed.
        String screen = texts(run.main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Zlota 44"));

        // bell: arrived, the customer is called
        run.main.showBellDialog();
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 3, 5000));

        // customer in car
        run.main.showCustomerInCarDialog(TaxiState.instance.getActiveOrderId());
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 4, 5000));

        // cancel with the second of the server's two cancel reasons; the server frees the taxi
        run.main.showDriverDialog();
        run.idle();
        // With an active order, showDriverDialog is expected to produce a CancelOrderDialog, which
        // the next line checks.
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertTrue(cancel instanceof CancelOrderDialog);
        ListView reasons = cancel.findViewById(R.id.dialog_cancel_order_reject_reasons_listview);
        assertEquals(2, reasons.getAdapter().getCount());
        // Position 1 is the second reason row, and the server must record reason id 12 for it.
        shadowOf(reasons).performItemClick(1);
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 6 && run.dispatch.reasonOf(5001) == 12, 5000));
        // After the cancel the taxi is back to free (2) with no active order, and this is what
        // lets the next offer arrive.
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 2 && TaxiState.instance.getActiveOrder() == null, 10000));

        // the next order is due now: the server asks when the taxi can be there (PickupTimeDialog), 10 minutes
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing()
                && TaxiState.instance.getPendingOrder() != null && TaxiState.instance.getPendingOrder().orderId.orderId == 5002, 15000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PickupTimeDialog && run.dialogShowing(), 10000));
        // asked is read before the click. The 9-minute lower bound for a 10-minute answer leaves
        // up to a minute of slack: with asked = T, the recorded pickup must be at least T + 540000
        // ms.
        long asked = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_when_pickup_10_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.pickupOf(5002) >= asked + 9 * 60000, 5000));
    }
}
