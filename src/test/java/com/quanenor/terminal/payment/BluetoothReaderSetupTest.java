package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;

/**
 * The PIN+ set up over Bluetooth Smart: nothing on the audio jack, the simulated reader advertises itself, the payment
 * settings' scan lists it, and the back end's newer firmware goes into it over the link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderSetupTest {

    private TerminalRun run;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (backend != null) backend.stop();
    }

    /**
     * The merchant who has not chosen a reader (setup@example.com) picks the PIN+ in the payment settings, then the
     * advertising reader (on 1.0.1.0) in the scan's list: it is connected, kept as the merchant's Bluetooth reader and
     * loaded with 1.0.2.0.
     */
    @Test
    public void setupConnectsTheAdvertisingPinPlusAndLoadsTheNewerFirmware() throws Exception {
        run = new TerminalRun(6930, 6931, 6932, "100017", "1234");
        backend = run.startCardBackend();
        View sumup = PaymentRuns.sumUpWithFare(run);
        sumup.findViewById(R.id.continue_btn).performClick();
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText("setup@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
        new SimulatedPinPlus().advertise("PIN+ 5000000", "00:11:22:33:44:55");
        Activity checkout = run.openStartedForResult();
        assertTrue(run.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, 10000));
        PaymentSettingsActivity settings = Robolectric.buildActivity(PaymentSettingsActivity.class,
                shadowOf(checkout).getNextStartedActivity()).setup().get();

        settings.findViewById(4).performClick();
        ArrayList<View> found = new ArrayList<>();
        assertTrue(run.waitFor(() -> {
            settings.getWindow().getDecorView().findViewsWithText(found, "PIN+ 5000000", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 10000));
        found.get(0).performClick();
        assertTrue("the settings close once the firmware is in", run.waitFor(settings::isFinishing, 60000));
        assertEquals(ConnectionMode.BLUETOOTH_SMART, CoreState.getConnectionMode());
        assertEquals("00:11:22:33:44:55", CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
        assertEquals("1.0.2.0", CoreState.Instance().get(ReaderLibManager.class).getDevice().getDeviceInfo().getFirmwareVersion());
    }
}
