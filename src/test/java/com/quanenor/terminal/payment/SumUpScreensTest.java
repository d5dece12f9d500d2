package com.quanenor.terminal.payment;

import static com.quanenor.terminal.payment.PaymentRuns.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;
import payments.PaymentsServer;

/**
 * The screens the vendor's back end names for a ride's SumUp payment, shown by the SDK: the cash keypad and its charge,
 * the signature pad of a card payment.
 */
@RunWith(RobolectricTestRunner.class)
public class SumUpScreensTest {

    private TerminalRun run;
    private PaymentsServer payments;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
        if (backend != null) backend.stop();
    }

    /** Presses the keypad's keys (codes as keyboard_terminal gives them; 30 is "00"). */
    private static void keys(KeyboardView keypad, int... codes) {
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keypad, "getOnKeyboardActionListener");
        for (int code : codes) keys.onKey(code, null);
    }

    @Test
    public void cashKeypadChargesOnlyEnoughCashAndACardFromHundredIsSigned() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        backend = run.startCardBackend();
        View sumup = PaymentRuns.sumUpWithFare(run);
        // the cash merchant logs in; its checkout flow names the SDK's cash keypad
        sumup.findViewById(R.id.continue_btn).performClick();
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText("cash@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
        FragmentActivity checkout = (FragmentActivity) run.openStartedForResult();
        assertTrue(run.waitFor(() -> shown(checkout) instanceof TerminalFragment && shown(checkout).isResumed(), 10000));
        View keypad = shown(checkout).getView();
        KeyboardView keyboard = keypad.findViewById(com.fenvevo.merchant.R.id.keyboard);
        View charge = keypad.findViewById(com.fenvevo.merchant.R.id.charge);

        // nothing typed, then 20.00 of 30.00: the charge button refuses
        charge.performClick();
        keys(keyboard, KeyEvent.KEYCODE_2, 30, KeyEvent.KEYCODE_0);
        charge.performClick();
        run.idle();
        assertFalse(checkout.isFinishing());
        assertNull(backend.lastCheckout());

        // 40.00 received: the cash checkout goes to the back end with where it took place and is paid (no card to decline)
        keys(keyboard, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_4, 30, KeyEvent.KEYCODE_0);
        charge.performClick();
        assertEquals(4, run.answerStartedForResult(checkout));
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
        assertEquals(52.2297, (Double) backend.lastCheckout().get("lat"), 1e-6);
        assertTrue(backend.checkouts().containsValue("SUCCESSFUL"));
        PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)).findViewById(R.id.right_bottom_btn).performClick();
        run.idle();

        // the card merchant, 150.00 on the reader: the back end asks for the signature pad; signed, it is paid
        CoreState.logout();
        sumup = PaymentRuns.sumUp(run, "150");
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.logInToCardReader("secret"));
        run.plugCardReader(new SimulatedPinPlus());
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        backend.approve();
        FragmentActivity card = (FragmentActivity) run.openStartedForResult();
        assertTrue(run.waitFor(() -> shown(card) instanceof SignatureFragment && shown(card).isResumed(), 60000));
        ((ViewGroup) shown(card).getView()).getChildAt(1).performClick();
        assertEquals(4, run.answerStartedForResult(card));
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
    }
}
