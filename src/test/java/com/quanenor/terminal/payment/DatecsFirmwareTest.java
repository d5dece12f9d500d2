package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.readerlib.model.ReaderType;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cardbackend.CardBackendServer;
import cardreader.SimulatedDatecsReader;
import payments.PaymentsServer;

/**
 * The Datecs chip and signature reader's setup in the SDK's payment settings loads the back end's newer firmware into
 * the simulated reader on the audio jack.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsFirmwareTest {

    private TerminalRun run;
    private PaymentsServer payments;
    private CardBackendServer backend;

    @After
    public void stop() {
        d.a.a.a.plug(null);
        if (run != null) run.stop();
        if (payments != null) payments.stop();
        if (backend != null) backend.stop();
    }

    @Test
    public void setupOfTheReaderOnTheJackLoadsTheNewerFirmware() throws Exception {
        run = new TerminalRun(6910, 6911, 6912, "100017", "1234");
        payments = PaymentRuns.startPayments(run);
        backend = run.startCardBackend();
        SimulatedDatecsReader reader = new SimulatedDatecsReader();

        // the merchant who has not chosen a reader picks the chip and signature reader (preference 3) in the payment settings
        DatecsReaderTest.payAs(run, reader, "setup@example.com", "30");
        Activity checkout = run.openStartedForResult();
        assertTrue(run.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, 10000));
        PaymentSettingsActivity settings = Robolectric.buildActivity(PaymentSettingsActivity.class,
                shadowOf(checkout).getNextStartedActivity()).setup().get();
        settings.findViewById(3).performClick();

        // the reader on 2.0.0.0 takes the back end's 2.1.0.0
        assertTrue(run.waitFor(() -> settings.isFinishing() && reader.getFirmwareVersion()[1] == 1, 60000));
        assertEquals(ReaderType.CHIPSIG, CoreState.getReaderType());
    }
}
