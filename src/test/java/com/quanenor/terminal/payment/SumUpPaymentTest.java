package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.util.display.CurrencyFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;
import payments.PaymentsServer;
import sumup.payment.SumUpHelper;

/**
 * A ride's card payment through the vendor's SDK (login, then checkout on the simulated reader against the back-end
 * stand-in) and the vendor's REST history.
 */
@RunWith(RobolectricTestRunner.class)
public class SumUpPaymentTest {

    private TerminalRun run;
    private PaymentsServer payments;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
        if (backend != null) backend.stop();
    }

    @Test
    public void loginThenCheckoutAnswersEachOutcome() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        backend = run.startCardBackend();
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();
        run.main.showPaymentBySumup();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentBySumupFrag") != null, 5000));
        View sumup = PaymentRuns.screen(fm, "PaymentBySumupFrag");
        TextView info = sumup.findViewById(R.id.fragment_payment_by_sumup_info);
        sumup.findViewById(R.id.price_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "30");

        // a wrong password: the back end refuses the login, no checkout starts
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.logInToCardReader("wrong"));
        assertEquals(SumUpHelper.getResultMessage(5), info.getText().toString());

        // logged in (1), the checkout (4) finds no location: the driver cancels it (3)
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.logInToCardReader("secret"));
        Activity checkout = run.openStartedForResult();
        assertTrue(run.waitFor(run::dialogShowing, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(4, run.answerStartedForResult(checkout));
        assertEquals(SumUpHelper.getResultMessage(3), info.getText().toString());

        // the session ended between login (already logged in: 11) and checkout: not logged in (5)
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        CoreState.logout();
        assertEquals(4, run.runStartedForResult());
        assertEquals(SumUpHelper.getResultMessage(5), info.getText().toString());

        // logged in again, at a place, the reader on the jack: the card holder's bank declines (2)
        run.moveTo(52.2297, 21.0122);
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.logInToCardReader("secret"));
        run.plugCardReader(new SimulatedPinPlus());
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE); // as the reader's setup left it
        assertEquals(4, run.runStartedForResult());
        assertEquals(SumUpHelper.getResultMessage(2), info.getText().toString());
        assertNull(PaymentRuns.shown(run.main.getString(R.string.card_payment_succeed)));

        // a checkout the test approves (1): the fare is paid
        backend.approve();
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        assertEquals(4, run.runStartedForResult());
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
        run.saveDialog("sumup-paid");
        assertTrue(backend.logs().stream().anyMatch(l -> "reader_quality_indicator".equals(l.get("identifier"))));
        PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)).findViewById(R.id.right_bottom_btn).performClick();
        run.idle();

        // the vendor's history of today, signed in with the three settings: two transactions, the successful one in the total
        run.main.showSumupPaymentHistory();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "SumupPaymentHistoryFrag") != null
                && ((ListView) PaymentRuns.screen(fm, "SumupPaymentHistoryFrag").findViewById(R.id.fragment_sumup_payment_history_lv)).getCount() == 2, 15000));
        assertEquals(CurrencyFormat.formatMoney(42.50),
                ((TextView) PaymentRuns.screen(fm, "SumupPaymentHistoryFrag").findViewById(R.id.fragment_sumup_payment_history_total)).getText().toString());
        run.save(run.main, "sumup-history");

        // a load that fails (a wrong password in the settings) shows its error, with no earlier rows or total
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_sumup_password", "wrong").commit();
        View history = PaymentRuns.screen(fm, "SumupPaymentHistoryFrag");
        TextView empty = history.findViewById(R.id.fragment_sumup_payment_history_empty_tv);
        ((Spinner) history.findViewById(R.id.fragment_sumup_payment_history_spinner)).setSelection(1);
        assertTrue(run.waitFor(() -> run.main.getString(R.string.sumup_payment_history_response_error).equals(empty.getText().toString())
                && history.findViewById(R.id.fragment_sumup_payment_history_list_progress).getVisibility() == View.GONE, 15000));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, ((ListView) history.findViewById(R.id.fragment_sumup_payment_history_lv)).getCount());
        assertEquals(CurrencyFormat.formatMoney(0.0),
                ((TextView) history.findViewById(R.id.fragment_sumup_payment_history_total)).getText().toString());
    }
}
