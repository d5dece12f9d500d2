/*
 * Serves a file from a local CommunicationServer and has the dispatch side announce it. The test
 * then checks that the app downloads the file into its cache, plays it with MediaPlayer and
 * deletes it afterwards. ShadowMediaPlayer is hooked twice: the media-info provider copies the
 * file's bytes when a player is given that source, because the file is gone once playback ends,
 * and the create listener keeps every player shadow so the END state can be polled.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quanenor.terminal.util.ConnectivityChecks;

import app.session.TaxiState;

import communication.CommunicationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The dispatcher's audio message (237): fetched from the communication stand-in and played. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherAudioTest {

    private TerminalRun run;
    private CommunicationServer files;

    @After
    public void stop() {
        run.stop();
        files.stop();
    }

    @Test
    public void downloadsAndPlaysTheDispatchersAudio() throws Exception {
        Path dir = Files.createTempDirectory("communication");
        // Arbitrary bytes, used only for the byte-for-byte comparison with what was played.
        byte[] voice = "#!AMR\n dispatcher".getBytes("UTF-8");
        Files.write(dir.resolve("d1.amr"), voice);
        files = CommunicationServer.start(6853, dir);
        run = new TerminalRun(6850, 6851, 6852, "100017", "1234");
        // Written before run.start(), so the app is pointed at the local file server's port from
        // launch.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_communication_server", "127.0.0.1:" + files.port()).commit();
        run.installSpeechEngine();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // The download path the app is expected to use; the info provider compares each data
        // source against it.
        String download = new java.io.File(run.app.getCacheDir(), "65535_d1.amr").getAbsolutePath();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The file is read at the moment the player receives this source, while it still
                // exists. Other sources add nothing.
                if (source.equals(DataSource.toDataSource(download))) played.add(Files.readAllBytes(Paths.get(download)));
            } catch (Exception e) {
                // A failed read records an empty array, so played reaches size 1 and the byte
                // comparison fails instead of the wait timing out.
                played.add(new byte[0]);
            }
            // Reports a 1000 ms duration and no preparation delay, so playback can reach its end.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // the speech engine answers, as the app plays audio only with speech ready
        assertTrue(run.answerSpeechEngine());

        run.dispatch.sendAudio(17, "d1.amr");
        // played to its end, then the downloaded copy is deleted
        assertTrue(run.waitFor(() -> played.size() == 1 && players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.END), 8000));
        // An empty cache directory shows that the download was deleted after playback. This holds
        // only if nothing else was left in the cache.
        assertEquals(0, run.app.getCacheDir().list().length);
        assertArrayEquals(voice, played.get(0));
    }
}
