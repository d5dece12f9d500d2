/*
 * Checks that pressing Connect ends in a dialog when two things hold: the stored server
 * configuration turns rooted devices off, and the build tags read test-keys. The dialog must show
 * the force-close message and must not be cancelable.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** On a rooted device, when the configuration does not allow it, the sign-in ends in a fatal dialog. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aRootedDeviceIsClosedWhenTheConfigurationForbidsIt() throws Exception {
        run = new TerminalRun(5820, 5821, 5830, "100017", "1234");
        // Written before start() so the app finds it when it starts. The configuration bundle
        // keeps its values as strings, so the flag is the text false, not a boolean.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableRootedDevices", "false").commit();
        // Sets Build.TAGS for the whole run, before the app starts and reads it.
        ShadowBuild.setTags("test-keys");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);

        // Polls for up to 20 s, idling the main looper 20 ms each round, because the sign-in runs
        // against the loopback servers and takes several round trips.
        assertTrue(run.waitFor(run::dialogShowing, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        run.saveDialog("rooted");
        assertEquals(run.main.getString(R.string.rooted_device_force_close_application),
                ((TextView) dialog.findViewById(R.id.dialog_base_content)).getText().toString());
        // A dialog that is not cancelable cannot be dismissed with back or an outside touch, so
        // the only way out is the dialog's own button.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
