/*
 * Connects a terminal with the panic button enabled and the camera turned on for panic in the
 * configuration bundle, then toggles panic with two long presses. The first press opens a
 * confirmation dialog. After confirming, the test waits for panicOf(17) to turn true, for
 * TaxiState to report an ongoing call, and for a TakePictureService start. The second press is not
 * followed by a confirmation, and both flags must clear.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quanenor.terminal.service.TakePictureService;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on the log bar's alarm button turns panic on at the server and starts the photo; again turns it off. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aLongPressTurnsPanicOnAndAnotherTurnsItOff() throws Exception {
        run = new TerminalRun(5880, 5881, 5890, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_panic_button_enabled", true).commit();
        // the server's configuration takes a photo with the panic alarm
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableCameraInPanicButton", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.findViewById(R.id.fragment_log_bar_alarm_btn).performLongClick();
        run.idle();
        assertTrue(run.dialogShowing());
        run.saveDialog("panic");
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.panicOf(17), 10000));
        assertTrue(run.waitFor(TaxiState.instance::isCallOngoing, 5000));
        Intent photo = shadowOf(run.app).getNextStartedService();
        while (photo != null && !TakePictureService.class.getName().equals(photo.getComponent().getClassName())) photo = shadowOf(run.app).getNextStartedService();
        assertEquals(TakePictureService.class.getName(), photo.getComponent().getClassName());

        // A second long press while panic is on must turn it off without a confirm step.
        run.main.findViewById(R.id.fragment_log_bar_alarm_btn).performLongClick();
        assertTrue(run.waitFor(() -> !run.dispatch.panicOf(17), 10000));
        assertTrue(run.waitFor(() -> !TaxiState.instance.isCallOngoing(), 5000));
    }
}
