/*
 * Signs in with PIN "9999" against the same "100017" that other tests use with "1234", and checks
 * that the refusal shows up as a dialog carrying the wrong-licence warning text.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A sign-in the dispatch server refuses. */
@RunWith(RobolectricTestRunner.class)
public class WrongPinTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aWrongPinEndsInTheAppsLicenceError() throws Exception {
        run = new TerminalRun(5100, 5101, 5200, "100017", "9999");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        // Up to 20 s for the refusal dialog; the latest dialog is then taken as that one.
        assertTrue(run.waitFor(run::dialogShowing, 20000));
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content);
        assertEquals(run.main.getString(R.string.wrong_licence_number_warning), content.getText().toString());
    }
}
