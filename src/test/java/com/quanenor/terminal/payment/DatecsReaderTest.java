package com.quanenor.terminal.payment;

import static com.quanenor.terminal.payment.PaymentRuns.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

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
import payments.PaymentsServer;

/**
 * The Datecs chip and signature reader on the audio jack (the simulated one, plugged into the Datecs SDK stand-in's
 * jack): a ride's card payment pays with the card data it read at the back-end stand-in (chip@example.com), and a
 * double transaction is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsReaderTest {

    private TerminalRun run;
    private PaymentsServer payments;
    private CardBackendServer backend;
    private final SimulatedDatecsReader reader = new SimulatedDatecsReader();

    @After
    public void stop() {
        d.a.a.a.plug(null);
        if (run != null) run.stop();
        if (payments != null) payments.stop();
        if (backend != null) backend.stop();
    }

    /**
     * Signed in at a place, the simulated reader on the jack: the SumUp payment of the price, logged in as the merchant.
     */
    static View payAs(TerminalRun run, SimulatedDatecsReader reader, String email, String price) throws Exception {
        PaymentRuns.signIn(run);
        run.moveTo(52.2297, 21.0122);
        run.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        d.a.a.a.plug(reader);
        View sumup = PaymentRuns.sumUp(run, price);
        sumup.findViewById(R.id.continue_btn).performClick();
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
        return sumup;
    }

    /** The checkout's result code once it finished. */
    private int checkout() throws InterruptedException {
        Activity checkout = run.openStartedForResult();
        assertEquals(4, run.answerStartedForResult(checkout));
        return shadowOf(checkout).getResultCode();
    }

    @Test
    public void cardReadOnTheJackIsDeclinedThenApprovedWithTheSignatureAndNotPaidTwice() throws Exception {
        run = new TerminalRun(6900, 6901, 6902, "100017", "1234");
        payments = PaymentRuns.startPayments(run);
        backend = run.startCardBackend();

        // 30.00: the card's data goes to the back end, which declines (2)
        payAs(run, reader, "chip@example.com", "30");
        assertEquals(2, checkout());
        assertEquals(List.of("FAILED"), new ArrayList<>(backend.checkouts().values()));

        // 150.00 the test approves: the back end asks for the signature first; signed, it is paid (1)
        backend.approve();
        View sumup = PaymentRuns.sumUp(run, "150");
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        FragmentActivity card = (FragmentActivity) run.openStartedForResult();
        assertTrue(run.waitFor(() -> shown(card) instanceof SignatureFragment && shown(card).isResumed(), 60000));
        ((ViewGroup) shown(card).getView()).getChildAt(1).performClick();
        assertEquals(4, run.answerStartedForResult(card));
        assertEquals(1, shadowOf(card).getResultCode());
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
        PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)).findViewById(R.id.right_bottom_btn).performClick();
        run.idle();

        // the same card and amount a moment later: a double transaction, refused before any checkout (2)
        PaymentRuns.sumUp(run, "150").findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        assertEquals(2, checkout());
        assertEquals(List.of("FAILED", "SUCCESSFUL"), new ArrayList<>(backend.checkouts().values()));
    }
}
