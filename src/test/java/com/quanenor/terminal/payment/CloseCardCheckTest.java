package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.session.TaxiState;
import payments.PaymentsServer;

/** Closing the app asks the card-payment server first: while the order's card payment runs, the app stays open. */
@RunWith(RobolectricTestRunner.class)
public class CloseCardCheckTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void closingWaitsForTheRunningCardPayment() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        // order 5001 (the customer's stored card); other offers are turned down
        PaymentRuns.takeOrder(run, 5001);
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder().orderId.orderId == 5001, 10000));

        // the payment link goes to the customer, who has not paid
        run.main.showPaymentByCard();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentByCardFrag") != null, 5000));
        View card = PaymentRuns.screen(fm, "PaymentByCardFrag");
        card.findViewById(R.id.price_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "45");
        card.findViewById(R.id.continue_btn).performClick();
        TextView title = card.findViewById(R.id.fragment_payment_by_card_title);
        assertTrue(run.waitFor(() -> run.main.getString(R.string.payment_request_sent).contentEquals(title.getText()), 10000));

        // turn off: the close chain finds the payment running and stops
        run.main.turnOff();
        run.confirmDialog();
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_in_progress_info_state_change)));
        assertTrue(TaxiState.instance.getDelay() > 0);
        assertFalse(run.main.isFinishing());
        assertEquals(4, run.dispatch.stateOf(17));
    }
}
