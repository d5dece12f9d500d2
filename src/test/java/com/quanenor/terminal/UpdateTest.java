/*
 * Checks the update path under Robolectric: the dispatch mock accepts only API version 380, so
 * connecting makes the app show an update dialog. Once the driver confirms, the app must download
 * v380.apk from a local HTTP server named in preferences and start the package installer on a
 * file-provider URI. The stop method after each test shuts down both the run and that server.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The server refuses the app's API version and the driver downloads the new version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private TerminalRun run;
    private HttpServer files;

    @After
    public void stop() {
        run.stop();
        files.stop(0);
    }

    @Test
    public void anApiVersionOutOfRangeLeadsToTheDownloadAndTheInstaller() throws Exception {
        // a stand-in file server on loopback holding version 380
        byte[] apk = "PK stand-in apk v380".getBytes(StandardCharsets.US_ASCII);
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/download-terminal/android2/v380.apk", exchange -> {
            // The declared length matches the body, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();

        run = new TerminalRun(5790, 5791, 5795, "100017", "1234");
        // Narrows the accepted range to the single version the file server holds.
        run.dispatch.acceptApi(380, 380);
        // The address is committed before start so the app sees it when it checks for updates.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("pref_key_update_address", "http://127.0.0.1:" + files.getAddress().getPort()).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);

        assertTrue(run.waitFor(run::dialogShowing, 20000));
        run.saveDialog("update");
        run.confirmDialog();
        Intent install = null;
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper until an install intent appears or 20 s pass, skipping any other
        // started activity.
        while (install == null && System.currentTimeMillis() < end) {
            run.idle();
            Intent next = shadowOf(run.app).getNextStartedActivity();
            if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) install = next;
        }
        assertTrue(install != null);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.quanenor.terminal.fileprovider", install.getData().getAuthority());
        assertEquals("/quanenor/t.apk", install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(new File(run.main.getExternalFilesDir(null), "quanenor/t.apk").toPath()));
    }
}
