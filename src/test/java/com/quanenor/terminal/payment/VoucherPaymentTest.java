/*
 * Walks a driver through a voucher payment whose account key is shared by two accounts. The driver
 * picks the second account, checks the verified screen, enters a price of 25 and then the
 * four-digit PIN. Closing the success dialog and opening the voucher history should show exactly
 * one listed payment. Dialogs are fetched with getLatestDialog() after idle() or after a wait on
 * their type and dialogShowing, so each fetch gets the dialog the last tap opened. The run and
 * payments fields are shared with stop(), which releases them even after a failed assertion.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.AccountSelectDialog;
import com.quanenor.terminal.activity.dialogs.EnterPinDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payments.PaymentsServer;

/** Voucher verification and payment as a driver goes through them, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoucherPaymentTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void accountKeyWithTwoAccountsVerifiesThePickedOnePaysWithPinAndListsThePayment() throws Exception {
        run = PaymentRuns.run();
        // The payments server is started and its address written into the preferences before
        // signIn starts the app.
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);

        FragmentManager fm = run.main.getSupportFragmentManager();
        run.main.showPaymentButtonsFragment();
        // screen() returns only the view of a resumed fragment, searched through the nested child
        // fragment managers, so null means not shown yet and the wait keeps polling.
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_password).performClick();
        // Without idle() the key dialog would not exist yet, and getLatestDialog() could return
        // null or a previous dialog.
        run.idle();
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.dialog_enter_account_key_password)).setText("500100300");
        key.findViewById(R.id.right_bottom_btn).performClick();

        // the key is shared by two accounts: the driver picks the second one (Gamma Media, PIN 0042, limit 60.00)
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AccountSelectDialog && run.dialogShowing(), 10000));
        run.saveDialog("voucher-accounts");
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_account_listview);
        // The key must resolve to exactly two accounts, so position 1 below is the second one.
        assertEquals(2, accounts.getAdapter().getCount());
        // performItemClick needs a row view, so the adapter builds the one for position 1, and 1
        // is passed as both position and id.
        accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);

        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") != null, 10000));
        View pay = PaymentRuns.screen(fm, "PaymentFrag");
        // Company and masked code of the chosen account prove that the second account was verified
        // and not the first; only the last four digits of the code stay readable.
        assertEquals("Gamma Media", ((TextView) pay.findViewById(R.id.activity_payment_company)).getText().toString());
        assertEquals("XXXX-XXXX-XXXX-7777", ((TextView) pay.findViewById(R.id.activity_payment_code)).getText().toString());
        run.save(run.main, "voucher-verified");

        // price 25, then the PIN the voucher requires
        pay.findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "25");
        pay.findViewById(R.id.right_bottom_btn).performClick();
        // The PIN dialog opens only after the pay button is pressed. Checking both its type and
        // dialogShowing keeps an earlier, dismissed dialog from being mistaken for it.
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EnterPinDialog && run.dialogShowing(), 30000));
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_pin_keyboard), "0042");

        Dialog paid = PaymentRuns.waitShown(run, run.main.getString(R.string.payment_success));
        assertNotNull(paid);
        paid.findViewById(R.id.right_bottom_btn).performClick();
        // Dismissing the success dialog is expected to leave the payment screen; waiting for
        // screen() to return null confirms this before the history is opened.
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentFrag") == null, 5000));

        // the voucher history lists the payment
        run.main.showPaymentHistory();
        // The list fills after a load, so its count is polled; exactly one row means the payment
        // just made is listed.
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentHistoryFrag") != null
                && ((ListView) PaymentRuns.screen(fm, "PaymentHistoryFrag").findViewById(R.id.activity_history_lv)).getAdapter().getCount() == 1, 10000));
        run.save(run.main, "voucher-history");
    }
}
