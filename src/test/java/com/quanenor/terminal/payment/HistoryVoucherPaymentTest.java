/*
 * Drives a voucher payment for an order taken from the order history, from start to finish. It
 * turns on the history voucher option in the configuration preferences and signs in. It then opens
 * the history, picks the only listed order and presses its voucher button. After entering an
 * account key and a price of 25, it checks the success message and the amounts the dispatch side
 * records for order 5007. Each step waits for a view or fragment to appear, because the screens
 * fill in asynchronously.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payments.PaymentsServer;

/** A past order paid by voucher from its history details: the voucher server takes the payment and the dispatcher hears of it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryVoucherPaymentTest {

    /**
     * Both fields are assigned inside the test rather than in a setup method, so stop() must cope
     * with either still being null when an early step throws.
     */
    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        // PaymentRuns.run() retries on BindException for up to 300 s and can then give up, leaving
        // run null; the null checks keep the cleanup from throwing over the real failure.
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void aPastOrderIsPaidByVoucherAndReported() throws Exception {
        run = PaymentRuns.run();
        // startPayments binds the payments server on a free port and points the voucher, payment
        // and SumUp API addresses at it.
        payments = PaymentRuns.startPayments(run);
        // The option is committed synchronously and before signIn calls run.start(), so it is in
        // place when the app comes up.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("EnableVoucherPaymentForHistoryOrders", "24").commit();
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        // order 5007, finished a few minutes ago: history of this month, its details, voucher
        run.main.showHistoryView();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_order_history_spinner) != null, 5000));
        ((Spinner) run.main.findViewById(R.id.fragment_order_history_spinner)).setSelection(2);
        // Waiting for exactly one row means the chosen period has loaded, so performItemClick(0)
        // below hits the order and not an empty list.
        assertTrue(run.waitFor(() -> {
            ListView l = run.main.findViewById(R.id.fragment_order_history_list_lv);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        }, 10000));
        shadowOf((ListView) run.main.findViewById(R.id.fragment_order_history_list_lv)).performItemClick(0);
        // Both presence and VISIBLE are required, since performClick would still fire on a hidden
        // button; the visibility check is what shows the details offered the voucher option.
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_order_history_details_voucher) != null
                && run.main.findViewById(R.id.fragment_order_history_details_voucher).getVisibility() == View.VISIBLE, 10000));
        run.main.findViewById(R.id.fragment_order_history_details_voucher).performClick();

        // the account key of Acme Logistics (no PIN), then the price 25
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 10000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_password).performClick();
        // idle() lets the main looper open the key dialog, so getLatestDialog() returns it and not
        // an earlier one.
        run.idle();
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.dialog_enter_account_key_password)).setText("500100200");
        key.findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") != null, 10000));
        View pay = PaymentRuns.screen(fm, "PaymentFrag");
        pay.findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        // type presses the key for each digit, then Send, then idles, so 25 is set as the price
        // before the pay button is pressed.
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "25");
        pay.findViewById(R.id.right_bottom_btn).performClick();

        // waitShown polls for up to 30 s for a showing dialog whose text starts with the success
        // string, and returns null on timeout.
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.payment_success)));
        // The test waits for element 2 of priceOf's array to reach 2 before reading element 0,
        // which must equal the 25 typed, within 0.001.
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(5007)[2] == 2, 10000));
        assertEquals(25.0, run.dispatch.priceOf(5007)[0], 0.001);
    }
}
