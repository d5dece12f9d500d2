package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quanenor.terminal.service.ConnectionService;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Closing the app asks the server first; switching to another app logs out at the server; both end the service, and a start after it offers Connect. */
@RunWith(RobolectricTestRunner.class)
public class CloseAppTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void closingAsksTheServerAndSwitchingLogsOut() throws Exception {
        run = new TerminalRun(5840, 5841, 5850, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // turn off: the driver confirms and the server allows it (no order), so the main screen closes
        run.main.turnOff();
        assertTrue(run.dialogShowing());
        run.saveDialog("close");
        run.confirmDialog();
        assertTrue(run.waitFor(run.main::isFinishing, 10000));
        assertEquals(1, run.dispatch.stateOf(17));
        assertStopsTheService();

        // switch to another app: logged out at the server
        run.main.switchTerminal();
        assertTrue(run.dialogShowing());
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 0, 10000));
        assertFalse(TaxiState.instance.isLoggedIn());
        assertStopsTheService();

        // the system ends the stopped service; the app started again in the same process offers Connect to the next driver
        run.service.onDestroy();
        run.start();
        assertTrue(run.main.findViewById(R.id.fragment_start_connect) != null && run.main.findViewById(R.id.fragment_start_connect).isShown());
    }

    /** The link ends with the service (its onDestroy disconnects), not with the main screen. */
    private void assertStopsTheService() {
        Intent stopped = shadowOf(run.app).getNextStoppedService();
        assertEquals(ConnectionService.class.getName(), stopped.getComponent().getClassName());
    }
}
