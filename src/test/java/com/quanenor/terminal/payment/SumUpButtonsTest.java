package com.quanenor.terminal.payment;

import static com.quanenor.terminal.payment.PaymentRuns.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;
import payments.PaymentsServer;

/**
 * The buttons of the merchant's further screens that the vendor's back end names (screens@example.com), carried out by
 * the SDK against the back end, and the reader's prompts on the read-card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SumUpButtonsTest {

    private TerminalRun run;
    private PaymentsServer payments;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
        if (backend != null) backend.stop();
    }

    /** The view with this text (or, for a field, hint) on the checkout's screen; null when none shows it. */
    private static View find(FragmentActivity checkout, String text) {
        Fragment screen = shown(checkout);
        return screen == null || !screen.isResumed() ? null : find(screen.getView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint()))))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), text) != null) return find(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    /** Waits for a screen that shows the text, then presses the button. */
    private void press(FragmentActivity checkout, String shows, String button) throws InterruptedException {
        assertTrue(shows, run.waitFor(() -> find(checkout, shows) != null, 60000));
        find(checkout, button).performClick();
        run.idle();
    }

    /** The SDK's login screen the SumUp payment opened, answered with this merchant. */
    private void logIn(String email) throws InterruptedException {
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
    }

    @Test
    public void buttonsOfTheMerchantsScreensReachTheBackEndAndTheReaderPromptsShow() throws Exception {
        run = new TerminalRun(6890, 6891, 6892, "100017", "1234");
        payments = PaymentRuns.startPayments(run);
        backend = run.startCardBackend();
        View sumup = PaymentRuns.sumUpWithFare(run);
        sumup.findViewById(R.id.continue_btn).performClick();
        logIn("screens@example.com");
        run.plugCardReader(new SimulatedPinPlus());
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        FragmentActivity checkout = (FragmentActivity) run.openStartedForResult();

        // the tutorial, once read, leads to the card read; the read-card screen shows the reader's prompts
        press(checkout, "Got it", "Got it");
        assertTrue(run.waitFor(() -> find(checkout, "30.00 PLN") != null, 30000));
        List<String> prompts = new ArrayList<>();
        ((TextView) ((ViewGroup) shown(checkout).getView()).getChildAt(1)).addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prompts.add(s.toString());
            }
        });

        // declined: the failure screen's dashboard button opens the dashboard; its cancel asks first, and "Keep it" sends nothing
        press(checkout, "The payment was declined.", "Dashboard");
        assertTrue(prompts.contains("Processing, do not remove the card"));
        assertEquals(DashboardActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        press(checkout, "The payment was declined.", "Cancel the payment");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
        assertFalse(backend.checkouts().containsValue("CANCELLED"));

        // tried again: a new transaction on the reader, declined again
        press(checkout, "The payment was declined.", "Try again");
        assertTrue(run.waitFor(() -> backend.checkouts().size() == 2 && find(checkout, "The payment was declined.") != null, 60000));

        // the card number typed in: a wrong one is refused on the screen, a right one goes to the back end and is declined
        press(checkout, "The payment was declined.", "Type the card number");
        EditText card = (EditText) find(checkout, "Card number");
        for (char digit : "4111111111111112".toCharArray()) card.append(String.valueOf(digit));
        find(checkout, "Pay").performClick();
        run.idle();
        assertEquals("Not a card number", card.getError().toString());
        assertEquals(2, backend.checkouts().size());
        card.setText("");
        for (char digit : "4111111111111111".toCharArray()) card.append(String.valueOf(digit));
        find(checkout, "Pay").performClick();
        assertTrue(run.waitFor(() -> find(checkout, "The payment was declined.") != null, 30000));
        assertEquals(List.of("FAILED", "FAILED", "FAILED"), new ArrayList<>(backend.checkouts().values()));

        // cancelled after all: the back end cancels the checkout, the ride is not paid (2)
        press(checkout, "The payment was declined.", "Cancel the payment");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(4, run.answerStartedForResult(checkout));
        assertEquals("CANCELLED", new ArrayList<>(backend.checkouts().values()).get(2));

        // paid: the receipt screen sends the receipt to a phone (an e-mail address that is none holds it back)
        backend.approve();
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        FragmentActivity paid = (FragmentActivity) run.openStartedForResult();
        assertTrue(run.waitFor(() -> find(paid, "Phone") != null, 60000));
        ((EditText) find(paid, "Phone")).setText("+48 601 234 567");
        ((EditText) find(paid, "E-mail")).setText("nobody");
        press(paid, "The payment went through. A receipt?", "Send the receipt");
        assertTrue(backend.receipts().isEmpty());
        ((EditText) find(paid, "E-mail")).setText("");
        ((EditText) find(paid, "Phone")).setText("");
        press(paid, "The payment went through. A receipt?", "Send the receipt");
        // the back end refuses a receipt to nowhere: its error shows and the card stays paid
        assertTrue(run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No email or phone for the receipt".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000));
        assertFalse(paid.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) find(paid, "Phone")).setText("+48 601 234 567");
        press(paid, "The payment went through. A receipt?", "Send the receipt");
        press(paid, "The receipt of TX" + new ArrayList<>(backend.checkouts().keySet()).get(3) + " went to +48 601 234 567", "Done");
        assertEquals("+48 601 234 567", backend.receipts().get(0).get("phone"));
        assertEquals(4, run.answerStartedForResult(paid));
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
    }
}
