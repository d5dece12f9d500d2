package com.quanenor.terminal.payment;

import android.preference.PreferenceManager;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;

import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.nio.file.Paths;

import app.session.TaxiState;
import payments.PaymentsServer;

/** What the payment tests share: the app against the stand-ins, and the driver's taps on screens and keyboards. */
final class PaymentRuns {

    /**
     * A TerminalRun on the ports the stand-ins' data names (the driver service hands out 5100/5101), waiting while
     * another test run holds them.
     */
    static TerminalRun run() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return new TerminalRun(5100, 5101, 5200, "100017", "1234");
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(2000);
            }
        }
    }

    /** The launcher, then connect: the main screen connected in state 1. */
    static void signIn(TerminalRun run) throws Exception {
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        if (!run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000))
            throw new AssertionError("not connected");
    }

    /** Signed in and at a place, the driver enters a fare of 30 on the SumUp payment screen, which is returned. */
    static View sumUpWithFare(TerminalRun run) throws Exception {
        signIn(run);
        run.moveTo(52.2297, 21.0122);
        return sumUp(run, "30");
    }

    /** The SumUp payment of this fare on the main screen; its view. */
    static View sumUp(TerminalRun run, String fare) throws Exception {
        FragmentManager fm = run.main.getSupportFragmentManager();
        run.main.showPaymentBySumup();
        if (!run.waitFor(() -> screen(fm, "PaymentBySumupFrag") != null, 5000)) throw new AssertionError("no SumUp payment screen");
        View sumup = screen(fm, "PaymentBySumupFrag");
        sumup.findViewById(R.id.price_btn).performClick();
        run.idle();
        type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), fare);
        return sumup;
    }

    /** Free: the driver turns down offers until this order and accepts it. */
    static void takeOrder(TerminalRun run, long orderId) throws Exception {
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        for (int offer = 0; offer < 3 && TaxiState.instance.getActiveOrder() == null; offer++) {
            if (!run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 20000))
                throw new AssertionError("no offer");
            boolean wanted = TaxiState.instance.getPendingOrder() != null && TaxiState.instance.getPendingOrder().orderId.orderId == orderId;
            ShadowDialog.getLatestDialog().findViewById(wanted ? R.id.right_bottom_btn : R.id.left_bottom_btn).performClick();
            if (!wanted)   // declining shows the server's reasons: the first one
                ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_order_reject_reasons_listview)).performItemClick(null, 0, 0);
            run.waitFor(() -> !run.dialogShowing(), 2000);
            if (wanted) run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 10000);
        }
    }

    static PaymentsServer startPayments(TerminalRun run) throws Exception {
        PaymentsServer payments = PaymentsServer.start(0, Paths.get("stubs/payments/data.txt"));
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("pref_key_voucher_api_address", "http://127.0.0.1:" + payments.port())
                .putString("pref_key_payment_api_address", "http://127.0.0.1:" + payments.port())
                .putString("pref_key_sumup_api_address", "http://127.0.0.1:" + payments.port())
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

    /**
     * The showing message dialog whose text starts with the given one, or null. Several may show at once (the dispatch
     * server's answers open their own), so all are searched.
     */
    static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView content = d.isShowing() ? d.findViewById(R.id.dialog_base_content) : null;
            if (content != null && content.getText().toString().startsWith(text)) return d;
        }
        return null;
    }

    /** The SDK screen the activity shows. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Waits up to 30 s for a message dialog with the text (see shown) and returns it, or null. */
    static Dialog waitShown(TerminalRun run, String text) throws InterruptedException {
        run.waitFor(() -> shown(text) != null, 30000);
        return shown(text);
    }
}
