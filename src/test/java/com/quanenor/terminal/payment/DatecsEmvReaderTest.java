/*
 * Runs one ride's card payment twice on the simulated chip reader with the EMV kernel, against the
 * local card back end. The first attempt stays on the checkout screen until a card is inserted,
 * and is then declined. After approve(), the second attempt goes through the signature screen and
 * succeeds. DatecsReaderTest.payAs handles sign-in, position, the headset broadcast and the
 * merchant login, and leaves the checkout activity pending for this test to open.
 */
package com.quanenor.terminal.payment;

import static com.quanenor.terminal.payment.PaymentRuns.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cardbackend.CardBackendServer;
import cardreader.SimulatedDatecsReader;
import sumup.payment.SumUpHelper;

/**
 * A ride's card payment on the Datecs reader with the EMV kernel (the simulated one on the Datecs SDK stand-in's jack):
 * the back-end stand-in (chip@example.com) drives the card through its kernel.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsEmvReaderTest {

    private TerminalRun run;
    private CardBackendServer backend;

    @After
    public void stop() {
        d.a.a.a.plug(null);
        if (run != null) run.stop();
        if (backend != null) backend.stop();
    }

    /** Polled with no card in, then the card inserted: declined (2); the next, approved by the test and signed: paid (1). */
    @Test
    public void checkoutOnTheEmvReaderWaitsForTheCardThenIsDeclinedThenApproved() throws Exception {
        run = new TerminalRun(6950, 6951, 6952, "100017", "1234");
        backend = run.startCardBackend();
        SimulatedDatecsReader reader = new SimulatedDatecsReader(true, false);
        View sumup = DatecsReaderTest.payAs(run, reader, "chip@example.com", "30");
        FragmentActivity checkout = (FragmentActivity) run.openStartedForResult();
        // The checkout's second child must show the no-card prompt before the card goes in, which
        // proves the reader was polled while empty; inserting first would skip that state.
        assertTrue(run.waitFor(() -> shown(checkout) instanceof CheckoutFragment && "No card in the reader: insert it".equals(
                ((TextView) ((ViewGroup) shown(checkout).getView()).getChildAt(1)).getText().toString()), 30000));
        reader.insertCard();
        assertEquals(4, run.answerStartedForResult(checkout));
        // The payment screen shows the helper's message for result 2, the declined outcome.
        assertEquals(SumUpHelper.getResultMessage(2), ((TextView) sumup.findViewById(R.id.fragment_payment_by_sumup_info)).getText().toString());
        // Exactly one FAILED checkout means the declined card data reached the back end.
        assertEquals(List.of("FAILED"), new ArrayList<>(backend.checkouts().values()));

        // Approval is set before the second payment starts, so its checkout is approved.
        backend.approve();
        PaymentRuns.sumUp(run, "150").findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        FragmentActivity card = (FragmentActivity) run.openStartedForResult();
        // The signature screen must be resumed before its second child is clicked to sign.
        assertTrue(run.waitFor(() -> shown(card) instanceof SignatureFragment && shown(card).isResumed(), 60000));
        ((ViewGroup) shown(card).getView()).getChildAt(1).performClick();
        assertEquals(4, run.answerStartedForResult(card));
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
        // The back end appends the approved checkout after the declined one.
        assertEquals(List.of("FAILED", "SUCCESSFUL"), new ArrayList<>(backend.checkouts().values()));
    }
}
