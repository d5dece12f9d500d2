package com.quanenor.terminal.areas;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.ZoneChangeDialog;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The taximeter zone the server tells for the taxi's position: a change shows the zone dialog. */
@RunWith(RobolectricTestRunner.class)
public class ZoneChangeTest {

    private TerminalRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    @Test
    public void aZoneChangeShowsTheZoneDialog() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        run.installSpeechEngine();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        assertTrue(run.answerSpeechEngine());
        run.moveTo(52.2305, 21.0010); // the Centre: the first zone, as the first status tells; no dialog
        assertTrue(run.waitFor(() -> run.dispatch.areaOf(17) == 1, 15000));
        run.waitFor(() -> false, 1000);
        assertTrue(run.dialog(ZoneChangeDialog.class) == null);
        run.moveTo(52.1700, 20.9700); // the Airport: the second zone
        assertTrue(run.waitFor(() -> run.dialog(ZoneChangeDialog.class) != null, 15000));
        assertTrue(run.main.getString(R.string.zone_second).equals(((TextView) run.dialog(ZoneChangeDialog.class)
                .findViewById(R.id.dialog_taximeter_zone_change_content_tv)).getText().toString()));
        run.saveDialog("zone-change");
        // and it is spoken
        assertTrue(run.waitFor(() -> {
            run.endSilence();
            return run.spoken().contains(run.main.getString(R.string.zone_second));
        }, 10000));
    }
}
