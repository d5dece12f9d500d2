/*
 * Turns on ZTP-mode areas through the configuration preferences, installs a cash-register
 * responder and signs in. It then answers the register's request and expects the not-paid dialog
 * to be showing.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In ZTP mode the terminal asks the cash-register app after sign-in whether it is paid; unpaid blocks it. */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterCheckTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void unpaidCashRegisterShowsTheNotPaidDialog() throws Exception {
        run = new TerminalRun(5340, 5341, 5440, "100017", "1234");
        // Committed before start(), so the setting is stored before the session begins.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableAreasInZtpMode", "true").commit();
        run.installCashRegister();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // answerActivityRequest throws checked exceptions, which the condition lambda cannot, so
        // they are rethrown unchecked; the wait ends once the call returns true.
        assertTrue(run.waitFor(() -> {
            try {
                return run.answerActivityRequest();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000));
        // The dialog must already be up once the request is answered, with no further wait.
        assertTrue(run.dialogShowing());
        assertEquals(run.app.getString(R.string.cash_register_not_paid),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)).getText().toString());
    }
}
