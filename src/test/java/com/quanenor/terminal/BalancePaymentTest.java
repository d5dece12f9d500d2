/*
 * Signs in on loopback ports 5965–5967 with payments enabled in the configuration store. It opens
 * the balance view, presses its payment button and types 50 into the price dialog. It then checks
 * that dispatch recorded exactly one amount for taxi 17, namely 50.0.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The balance screen's payment button: the amount typed in the price dialog goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class BalancePaymentTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void thePaymentButtonSendsTheAmount() throws Exception {
        run = new TerminalRun(5965, 5966, 5967, "100017", "1234");
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableTaxiPayments", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.openBalance();
        // The button is polled for rather than expected at once, because the balance view may
        // appear after openBalance returns.
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.payment_btn) != null, 5000));
        run.click(run.main, R.id.payment_btn);
        assertTrue(run.dialogShowing());
        run.saveDialog("balance-payment");
        run.typeNumber("50");
        assertTrue(run.waitFor(() -> !run.dispatch.amountsOf(17).isEmpty(), 10000));
        // Equality with [50.0] also shows the amount arrived once and as a number, not as text.
        assertEquals(Arrays.asList(50.0), run.dispatch.amountsOf(17));
    }
}
