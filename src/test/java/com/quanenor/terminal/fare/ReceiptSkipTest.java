/*
 * Drives the whole app through TerminalRun: it connects, takes a street customer by going to
 * status 4, goes back to free status 2, refuses the receipt by picking the invoice reason, and
 * waits until that reason shows in the dispatch log for 17. Each step waits on the shared
 * TaxiState before the next, since the server's replies arrive asynchronously.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertTrue;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The driver skips the receipt at the end of a ride: the reason he picks reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptSkipTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theReasonForNoReceiptReachesTheServer() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // a customer from the street (busy), then free: no receipt, for an invoice
        run.main.changeTaxiStatus(4, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 10000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // The free-state confirmation opens the receipt dialog, whose left bottom button leads to
        // the reason dialog; run.idle() lets that dialog appear before its invoice button is
        // looked up.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_receipt_cancel_reason_invoice_btn).performClick();
        // Polls the server-side log for up to 10 s, because the reason is sent asynchronously
        // after the click.
        assertTrue(run.waitFor(() -> run.dispatch.logOf(17).contains("ReceiptCancelReason invoice"), 10000));
    }
}
