package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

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

    @Test
    public void reachesTheConnectedMainScreenAndChangesStateThroughTheServer() throws Exception {
        run = new TerminalRun(5100, 5101, 5200, "100017", "1234");
        run.start();
        // a permission taken back after the start is asked again at Connect, and the start goes on once it is granted
        shadowOf(run.app).denyPermissions(Manifest.permission.CAMERA);
        run.click(run.main, R.id.fragment_start_connect);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(run.main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(run.waitFor(() -> run.service.isConnected(), 2000));
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        run.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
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
