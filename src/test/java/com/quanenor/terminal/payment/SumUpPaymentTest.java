package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.fenvevo.merchant.api.SumUpStandInActivity;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.util.display.CurrencyFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payments.PaymentsServer;
import sumup.payment.SumUpHelper;

/** The vendor SDK's card payment (login, then checkout, each answered by the SDK stand-in) and the vendor's REST history. */
@RunWith(RobolectricTestRunner.class)
public class SumUpPaymentTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        SumUpStandInActivity.setCheckoutPaid(false);
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void loginLeadsToCheckoutAndOnlyAPaidCheckoutCountsAsPaid() throws Exception {
        run = PaymentRuns.run();
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("pref_key_sumup_login", "driver17@example.com")
                .putString("pref_key_sumup_password", "secret")
                .putString("pref_key_sumup_app_affiliate_key", "affiliate-17")
                .commit();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        run.main.showPaymentBySumup();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentBySumupFrag") != null, 5000));
        View sumup = PaymentRuns.screen(fm, "PaymentBySumupFrag");
        sumup.findViewById(R.id.price_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "30");

        // login (5) succeeds and starts the checkout (4), which the card holder's bank declines
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        assertNull("a login is no payment", PaymentRuns.shown(run.main.getString(R.string.card_payment_succeed)));
        assertEquals(4, run.runStartedForResult());
        TextView info = sumup.findViewById(R.id.fragment_payment_by_sumup_info);
        assertEquals(SumUpHelper.getResultMessage(2), info.getText().toString());
        assertNull(PaymentRuns.shown(run.main.getString(R.string.card_payment_succeed)));

        // again, with a checkout that goes through
        SumUpStandInActivity.setCheckoutPaid(true);
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        assertEquals(4, run.runStartedForResult());
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
        run.saveDialog("sumup-paid");
        PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)).findViewById(R.id.right_bottom_btn).performClick();
        run.idle();

        // the vendor's history of today, signed in with the three settings: two transactions, the successful one in the total
        run.main.showSumupPaymentHistory();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "SumupPaymentHistoryFrag") != null
                && ((ListView) PaymentRuns.screen(fm, "SumupPaymentHistoryFrag").findViewById(R.id.fragment_sumup_payment_history_lv)).getCount() == 2, 15000));
        assertEquals(CurrencyFormat.formatMoney(42.50),
                ((TextView) PaymentRuns.screen(fm, "SumupPaymentHistoryFrag").findViewById(R.id.fragment_sumup_payment_history_total)).getText().toString());
        run.save(run.main, "sumup-history");
    }
}
