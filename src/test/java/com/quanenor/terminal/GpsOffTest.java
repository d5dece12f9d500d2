/*
 * Signs the driver in, then switches the GPS provider off through Robolectric's LocationManager
 * shadow. It expects a dialog with the GPS-off message that cannot be cancelled, and confirming
 * that dialog must finish the main activity.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** GPS switched off while signed in closes the app through a dialog the driver cannot dismiss. */
@RunWith(RobolectricTestRunner.class)
public class GpsOffTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void gpsSwitchedOffEndsTheSessionWithAFatalDialog() throws Exception {
        run = new TerminalRun(5800, 5801, 5810, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // Only the provider flag changes here; the app has to notice it by itself, and the dialog
        // gets up to 5 s to appear.
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(run.waitFor(run::dialogShowing, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        run.saveDialog("gps-off");
        assertEquals(run.main.getString(R.string.gps_off_dialog_message), ((TextView) dialog.findViewById(R.id.dialog_base_content)).getText().toString());
        // A dialog that is not cancelable ignores Back, so confirming it is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        run.confirmDialog();
        // isFinishing turns true once finish() has been called, which is how the confirmed dialog
        // closes the app.
        assertTrue(run.waitFor(run.main::isFinishing, 5000));
    }
}
