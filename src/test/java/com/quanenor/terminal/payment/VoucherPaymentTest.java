package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

import java.nio.file.Paths;

import app.session.TaxiState;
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

    static PaymentsServer startPayments(TerminalRun run) throws Exception {
        PaymentsServer payments = PaymentsServer.start(0, Paths.get("stubs/payments/data.txt"));
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("pref_key_voucher_api_address", "http://127.0.0.1:" + payments.port())
                .putString("pref_key_payment_api_address", "http://127.0.0.1:" + payments.port())
                .commit();
        return payments;
    }

    /** The view of the fragment shown under the tag, searched through the nested fragment managers. */
    static View screen(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null && f.isResumed()) return f.getView();
        for (Fragment child : fm.getFragments()) {
            View v = screen(child.getChildFragmentManager(), tag);
            if (v != null) return v;
        }
        return null;
    }

    static void type(TerminalRun run, View keyboard, String digits) throws InterruptedException {
        int[] ids = {R.id.numeric_keyboard_button0, R.id.numeric_keyboard_button1, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_button3,
                R.id.numeric_keyboard_button4, R.id.numeric_keyboard_button5, R.id.numeric_keyboard_button6, R.id.numeric_keyboard_button7,
                R.id.numeric_keyboard_button8, R.id.numeric_keyboard_button9};
        for (char c : digits.toCharArray()) keyboard.findViewById(ids[c - '0']).performClick();
        keyboard.findViewById(R.id.numeric_keyboard_buttonSend).performClick();
        run.idle();
    }

    @Test
    public void accountKeyWithTwoAccountsVerifiesThePickedOnePaysWithPinAndListsThePayment() throws Exception {
        run = new TerminalRun(5410, 5411, 5412, "100017", "1234");
        payments = startPayments(run);
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        FragmentManager fm = run.main.getSupportFragmentManager();
        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> screen(fm, "PaymentButtonsFrag") != null, 5000));
        screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_password).performClick();
        run.idle();
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.dialog_enter_account_key_password)).setText("500100300");
        key.findViewById(R.id.right_bottom_btn).performClick();

        // the key is shared by two accounts: the driver picks the second one (Gamma Media, PIN 0042, limit 60.00)
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AccountSelectDialog && run.dialogShowing(), 10000));
        run.saveDialog("voucher-accounts");
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_account_listview);
        assertEquals(2, accounts.getAdapter().getCount());
        accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);

        assertTrue(run.waitFor(() -> screen(fm, "PaymentFrag") != null, 10000));
        View pay = screen(fm, "PaymentFrag");
        assertEquals("Gamma Media", ((TextView) pay.findViewById(R.id.activity_payment_company)).getText().toString());
        assertEquals("XXXX-XXXX-XXXX-7777", ((TextView) pay.findViewById(R.id.activity_payment_code)).getText().toString());
        run.save(run.main, "voucher-verified");

        // price 25, then the PIN the voucher requires
        pay.findViewById(R.id.left_bottom_btn).performClick();
        run.idle();
        type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "25");
        pay.findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EnterPinDialog && run.dialogShowing(), 30000));
        type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_pin_keyboard), "0042");

        assertTrue(run.waitFor(() -> run.dialogShowing() && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)) != null
                && run.main.getString(R.string.payment_success).contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)).getText()), 10000));
        run.saveDialog("voucher-paid");
        run.confirmDialog();
        assertTrue(run.waitFor(() -> screen(fm, "PaymentFrag") == null, 5000));

        // the voucher history lists the payment
        run.main.showPaymentHistory();
        assertTrue(run.waitFor(() -> screen(fm, "PaymentHistoryFrag") != null
                && ((ListView) screen(fm, "PaymentHistoryFrag").findViewById(R.id.activity_history_lv)).getAdapter().getCount() == 1, 10000));
        run.save(run.main, "voucher-history");
    }
}
