/*
 * Pays a ride's fare by card through the reader library, with a simulated reader advertising over
 * Bluetooth and a local card back end. The first checkout ends with result message 2 and no
 * success text. After backend.approve(), a second press runs to the card_payment_succeed text. The
 * reader's connection mode and address are written into CoreState's preferences after the login,
 * so the checkout uses Bluetooth Smart to the advertised address.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;
import sumup.payment.SumUpHelper;

/** A ride's card payment on the PIN+ over Bluetooth Smart (the simulated reader advertising itself). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderCheckoutTest {

    private TerminalRun run;
    private CardBackendServer backend;

    /**
     * Either field may still be null if the test failed before it was set, hence the checks.
     */
    @After
    public void stop() {
        if (run != null) run.stop();
        if (backend != null) backend.stop();
    }

    /** The merchant's PIN+ set up over Bluetooth Smart: the bank declines the first checkout (2), the test approves the next (1). */
    @Test
    public void checkoutRunsOnTheBluetoothPinPlus() throws Exception {
        run = new TerminalRun(6940, 6941, 6942, "100017", "1234");
        backend = run.startCardBackend();
        View sumup = PaymentRuns.sumUpWithFare(run);
        TextView info = sumup.findViewById(R.id.fragment_payment_by_sumup_info);
        // The same address is stored in the preferences below, which ties the checkout to this
        // advertised reader.
        new SimulatedPinPlus().advertise("PIN+ 5000000", "00:11:22:33:44:55");
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.logInToCardReader("secret"));
        // as the reader's setup left it
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress("00:11:22:33:44:55");
        assertEquals(4, run.runStartedForResult());
        // The info view must show the message for result 2, and no success text may be on screen.
        assertEquals(SumUpHelper.getResultMessage(2), info.getText().toString());
        assertNull(PaymentRuns.shown(run.main.getString(R.string.card_payment_succeed)));

        // Approval changes the back end's answer for the next checkout, which the same continue
        // button starts.
        backend.approve();
        sumup.findViewById(R.id.continue_btn).performClick();
        assertEquals(5, run.runStartedForResult());
        assertEquals(4, run.runStartedForResult());
        assertNotNull(PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed)));
    }
}
