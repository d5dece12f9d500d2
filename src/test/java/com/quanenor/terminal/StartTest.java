package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as a driver goes through it, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    private void signIn(String pin) throws Exception {
        run = new TerminalRun(5100, 5101, 5200, "100017", pin);
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
    }

    @Test
    public void reachesTheConnectedMainScreenAndChangesStateThroughTheServer() throws Exception {
        signIn("1234");
        // the server restores the taxi's state (1) on sign-in and the main screen shows it
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // the state's time ("for …") is when the taxi entered it: just now
        assertTrue(Math.abs(System.currentTimeMillis() - TaxiState.instance.getArrivalTime().getTime()) < 60000);

        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 2, 10000));
        assertEquals(2, run.dispatch.stateOf(17));
    }
}
