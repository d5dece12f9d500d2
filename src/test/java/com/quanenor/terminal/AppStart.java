package com.quanenor.terminal;

import geo.GeoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stand-ins on their usual loopback ports, the launcher, the main
 * screen, sign-in with the first account of stubs/dispatch/data.txt, a screen after each step in
 * target/screens. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        TerminalRun run = new TerminalRun(5100, 5101, 5200, "100017", "1234");
        GeoServer geo = TerminalRun.startGeo(run.app, 5500, "QUANENOR");
        try {
            run.start();
            run.click(run.main, R.id.fragment_start_connect);
            run.waitFor(() -> run.service != null && run.service.isConnected(), 20000);
            run.waitFor(() -> false, 3000);
            run.save(run.main, "signed-in");
        } finally {
            run.stop();
            geo.stop();
        }
    }
}
