/*
 * Drives one voucher-paid ride in Robolectric. The taxi signs in, takes an order, carries the
 * customer while its position moves in steps, and then pays with an account key. The test then
 * polls the payments server until it holds at least three route points under the operation id that
 * the payment left in TaxiState. The ride has to come before the payment so that the positions it
 * records are there to send; `run` and `payments` are created inside the test and stopped after
 * it.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.session.TaxiState;
import payments.PaymentsServer;

/** A ride paid by voucher: after the payment the recorded route goes to the voucher server under the payment's operation. */
@RunWith(RobolectricTestRunner.class)
public class VoucherRouteTest {

    /**
     * Stays null until the test starts the app, which is why `stop` checks it before stopping.
     */
    private TerminalRun run;
    private PaymentsServer payments;

    /**
     * Runs after the test even when it fails early; the null checks cover a test that failed
     * before starting one or both of these.
     */
    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void theRouteOfAVoucherRideIsSentAfterThePayment() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();
        run.moveTo(52.2305, 21.0010);

        // an order from the server, the customer in the car, then a short ride
        run.main.changeTaxiStatus(2, true);
        // Confirms the dialog the status change opens. The order dialog then arrives
        // asynchronously, so the next wait allows up to 30 s for it to be showing before
        // confirming it too.
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 30000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 10000));
        Thread.sleep(1100);
        // Three positions, 0.005 degrees of latitude apart, each followed by 6 s of main-looper
        // time and a real 1.1 s pause. These three steps are what the final wait for at least
        // three route points relies on.
        for (double lat : new double[] {52.2305, 52.2355, 52.2405}) {
            run.moveTo(lat, 21.0010);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Thread.sleep(1100);
        }

        // paid with Acme Logistics' account key (no PIN): the order's price, which the price keyboard offers
        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_password).performClick();
        run.idle();
        // The account-key dialog is the latest one the click opened; the key goes into its
        // password field and is confirmed with the right-hand button.
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.dialog_enter_account_key_password)).setText("500100200");
        key.findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") != null, 10000));
        View pay = PaymentRuns.screen(fm, "PaymentFrag");
        pay.findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        // An empty entry types nothing on the price keyboard, so the price it already offers is
        // kept.
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "");
        pay.findViewById(R.id.right_bottom_btn).performClick();
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.payment_success)));
        // Read only after the success message shows, since the payment sets this id. The route is
        // then polled on the payments server for up to 10 s because it is sent after the payment.
        long operation = TaxiState.instance.getPaymentOperationId();
        assertTrue(run.waitFor(() -> payments.routePointsOf(operation) >= 3, 10000));
    }
}
