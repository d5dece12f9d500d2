package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;

/**
 * The SDK's reader setup and firmware update as a ride's card payment starts them: the merchant who has not chosen a
 * reader yet is sent to the payment settings, picks the PIN+ there with the simulated reader on the audio jack, and a
 * newer firmware of the back-end stand-in goes into the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderSetupTest {

    private TerminalRun run;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (backend != null) backend.stop();
    }

    /**
     * A ride's SumUp payment as the merchant who has not chosen a reader (stubs/cardbackend/data.txt: setup@example.com)
     * opens the payment settings, where the PIN+ (its radio button carries the preference's id, 4) is picked twice: with a
     * reader that never answers, then with the simulated reader on an older firmware than the back end's.
     */
    @Test
    public void setupFindsThePinPlusOnTheJackAndLoadsTheNewerFirmware() throws Exception {
        run = PaymentRuns.run();
        backend = run.startCardBackend();
        PaymentRuns.signIn(run);
        run.moveTo(52.2297, 21.0122);
        FragmentManager fm = run.main.getSupportFragmentManager();
        run.main.showPaymentBySumup();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentBySumupFrag") != null, 5000));
        View sumup = PaymentRuns.screen(fm, "PaymentBySumupFrag");
        sumup.findViewById(R.id.price_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "30");
        sumup.findViewById(R.id.continue_btn).performClick();
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText("setup@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
        int[] commands = {0};
        run.plugCardReader(frame -> {
            commands[0]++;
            return null;
        });
        Activity checkout = run.openStartedForResult();
        assertTrue(run.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, 10000));
        PaymentSettingsActivity settings = Robolectric.buildActivity(PaymentSettingsActivity.class,
                shadowOf(checkout).getNextStartedActivity()).setup().get();
        RadioGroup preferences = (RadioGroup) settings.findViewById(4).getParent();
        // the plugged jack first starts a search for the merchant's chip reader (none answers)
        ReaderLibManager readers = CoreState.Instance().get(ReaderLibManager.class);
        assertTrue(run.waitFor(() -> !readers.isDetectionInProgress(), 10000));

        // a reader that never answers gets one more try, then the setup fails: nothing checked, no connection kept
        settings.findViewById(4).performClick();
        assertTrue(run.waitFor(() -> preferences.getCheckedRadioButtonId() == View.NO_ID, 40000));
        assertEquals(2, commands[0]);
        assertEquals(ConnectionMode.NOT_SET, CoreState.getConnectionMode());

        // the simulated reader on 1.0.1.0: found by cable and kept as the merchant's reader, then the back end's 1.0.2.0 goes in
        run.plugCardReader(new SimulatedPinPlus());
        settings.findViewById(4).performClick();
        assertTrue("the settings close once the firmware is in", run.waitFor(settings::isFinishing, 60000));
        assertEquals(ReaderType.PINPLUS_GMX, CoreState.getReaderType());
        assertEquals(ConnectionMode.CABLE, CoreState.getConnectionMode());
        assertEquals("1.0.2.0", readers.getDevice().getDeviceInfo().getFirmwareVersion());
    }
}
