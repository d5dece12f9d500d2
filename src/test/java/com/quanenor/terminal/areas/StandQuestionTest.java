/*
 * Logs a taxi in, moves it onto a stand's position and then away, and checks two things for each
 * move: that the matching question dialog appears, and that confirming it changes the stand
 * run.dispatch records for taxi 17.
 */
package com.quanenor.terminal.areas;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.MessageDialog;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At a stand's place the driver is asked to log onto it, and on leaving to log off; the answers reach the server. */
@RunWith(RobolectricTestRunner.class)
public class StandQuestionTest {

    private TerminalRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * True only when a MessageDialog is open and its title equals the given string resource, so a
     * different dialog, or none at all, counts as not asked.
     */
    private boolean asked(int title) {
        MessageDialog d = run.dialog(MessageDialog.class);
        return d != null && run.main.getString(title).equals(((TextView) d.findViewById(R.id.dialog_base_title)).getText().toString());
    }

    @Test
    public void asksToLogOntoTheStandAtTheTaxisPlaceAndOffWhenLeaving() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2288, 21.0035); // at the Central Station stand
        assertTrue(run.waitFor(() -> asked(R.string.stand_login), 15000));
        assertTrue(((TextView) run.dialog(MessageDialog.class).findViewById(R.id.dialog_base_content)).getText().toString().contains("Central Station"));
        run.confirmDialog();
        // Confirming the login must set the recorded stand to 1; after leaving and confirming the
        // logout it must return to 0.
        assertTrue(run.waitFor(() -> run.dispatch.standOf(17) == 1, 10000));
        run.moveTo(52.2305, 21.0010); // away from it
        assertTrue(run.waitFor(() -> asked(R.string.stand_logout), 15000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.standOf(17) == 0, 10000));
    }
}
