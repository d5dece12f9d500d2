/*
 * Runs one signed-in session through the voucher rules in a fixed order: an unknown code, a price
 * above the terminal's range, a price above the voucher's limit, a wrong and then a right PIN, and
 * finally a server answering -2. The helpers each work on the latest dialog: `setPrice` and `pin`
 * type on a keyboard, `typeCode` fills the code dialog, and `message` waits for a text and
 * dismisses it. State carries from step to step: `pay` and `beta` are reused, and TaxiState's
 * pending action holds the code of the latest attempt. The last step repoints the voucher address
 * preference to a local HttpServer, so the same `beta` screen retries against it.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.EnterPinDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import api.task.VoucherApi;
import app.session.TaxiState;
import payments.PaymentsServer;

/** The voucher rules: an unknown code, the price range the dispatcher must confirm, the voucher's own limit, the PIN, success only on -1. */
@RunWith(RobolectricTestRunner.class)
public class VoucherRulesTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    /**
     * Opens the price dialog from the left button and idles so the dialog exists, then types on
     * the keyboard of the most recently shown dialog; no other dialog may open in between.
     */
    private void setPrice(View pay, String price) throws InterruptedException {
        pay.findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), price);
    }

    /**
     * The PIN dialog appears only after the submit has been handled, so this waits up to 30 s for
     * a showing EnterPinDialog before typing on its keyboard.
     */
    private void pin(String pin) throws InterruptedException {
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EnterPinDialog && run.dialogShowing(), 30000));
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_pin_keyboard), pin);
    }

    /**
     * Opens the code dialog and presses its inner code button before setting the text; the OK
     * button then submits whatever text the field holds.
     */
    private void typeCode(View buttons, String text) throws InterruptedException {
        buttons.findViewById(R.id.fragment_payment_buttons_type_code).performClick();
        run.idle();
        Dialog code = ShadowDialog.getLatestDialog();
        code.findViewById(R.id.dialog_enter_code_code_btn).performClick();
        ((EditText) code.findViewById(R.id.dialog_enter_code_code_et)).setText(text);
        code.findViewById(R.id.dialog_enter_code_code_ok_btn).performClick();
    }

    /** Closes the message dialog with the text; false when none showed within 30 s. */
    private boolean message(String text) throws InterruptedException {
        // `waitShown` gives null when no dialog with the text appears. Dismissing the found dialog
        // keeps it from being taken as the latest dialog by the next helper.
        Dialog d = PaymentRuns.waitShown(run, text);
        if (d != null) d.dismiss();
        return d != null;
    }

    @Test
    public void priceRangeVoucherLimitAndPinDecideThePayment() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        // a short code typed as text (the password slot): an unknown one is refused (1); 7311 is Acme, no PIN, 150.00 a ride
        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        typeCode(PaymentRuns.screen(fm, "PaymentButtonsFrag"), "9999");
        assertTrue(message(VoucherApi.getErrorMessage(1, run.app)));
        // A refused code must leave no payment screen behind.
        assertNull(PaymentRuns.screen(fm, "PaymentFrag"));
        typeCode(PaymentRuns.screen(fm, "PaymentButtonsFrag"), "7311");
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") != null, 10000));
        View pay = PaymentRuns.screen(fm, "PaymentFrag");
        assertEquals("Acme Logistics", ((TextView) pay.findViewById(R.id.activity_payment_company)).getText().toString());
        assertEquals("20", ((TextView) pay.findViewById(R.id.activity_payment_quantity)).getText().toString());

        // above the terminal's range (default 0..10000): the dispatcher must confirm; with no current order it refuses
        setPrice(pay, "10001");
        // 10001 is one above the default upper bound of 10000, so submitting opens the limit
        // dialog first; its right button sends the price to the dispatcher.
        pay.findViewById(R.id.right_bottom_btn).performClick();
        run.idle();
        PaymentRuns.waitShown(run, run.main.getString(R.string.price_exceeds_limit_dialog_message)).findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(message(run.main.getString(R.string.ask_for_confirm_price_rejected)));
        // For 3 s, neither a PIN dialog nor a pending action may appear: the refused price must
        // stop the payment before the voucher step.
        assertFalse(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EnterPinDialog || TaxiState.instance.getPendingAction() != null, 3000));

        // inside the range but above the voucher's limit: the voucher server refuses (4)
        setPrice(pay, "160");
        pay.findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(message(VoucherApi.getErrorMessage(4, run.app)));
        // The pending action records the voucher server's code for this attempt, here 4.
        assertEquals(4, TaxiState.instance.getPendingAction().errorCode);

        // an old voucher number (prefix 3, padded): Beta, PIN 1234; a wrong PIN is refused (3), the right one pays (-1)
        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_type_old_voucher).performClick();
        run.idle();
        // The old-voucher dialog takes digits on its own keyboard. The wait also checks the
        // company name, because the payment screen from the earlier voucher is still there and a
        // non-null check alone would pass at once.
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_code_keyboard), "54321");
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") != null
                && "Beta Consulting".equals(((TextView) PaymentRuns.screen(fm, "PaymentFrag").findViewById(R.id.activity_payment_company)).getText().toString()), 10000));
        View beta = PaymentRuns.screen(fm, "PaymentFrag");
        setPrice(beta, "30");
        beta.findViewById(R.id.right_bottom_btn).performClick();
        pin("1111");
        assertTrue(message(VoucherApi.getErrorMessage(3, run.app)));
        // The same screen is submitted again after the refusal, and the PIN dialog must reappear
        // for the retry.
        beta.findViewById(R.id.right_bottom_btn).performClick();
        pin("1234");
        assertTrue(message(run.main.getString(R.string.payment_success)));
        // The successful payment leaves -1 and the typed 30 (within 0.001) on the pending action.
        assertEquals(-1, TaxiState.instance.getPendingAction().errorCode);
        assertEquals(30.0, TaxiState.instance.getPendingAction().courseAmount, 0.001);

        // a voucher server answering the payment with the unknown error (-2): shown as that error, not as a success
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, read back below. Every path answers 200 with a
        // fixed-length JSON body whose errorCode is -2.
        down.createContext("/", ex -> { byte[] b = "{\"errorCode\":-2}".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        down.start();
        // `commit` writes the new voucher address synchronously, so the next submit already goes
        // to the local server.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_voucher_api_address", "http://127.0.0.1:" + down.getAddress().getPort()).commit();
        beta.findViewById(R.id.right_bottom_btn).performClick();
        pin("1234");
        assertTrue(message(VoucherApi.getErrorMessage(-2, run.app)));
        // After the -2 answer, no success dialog may be showing.
        assertNull(PaymentRuns.shown(run.main.getString(R.string.payment_success)));
        down.stop(0);
    }
}
