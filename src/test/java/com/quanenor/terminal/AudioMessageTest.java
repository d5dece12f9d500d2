/*
 * Runs one audio message end to end. A local communication server on port 6843 stores uploads in a
 * temp directory. The terminal signs in, opens the message view and records through the audio
 * dialog. The test then checks that dispatch got a line starting "17: " followed by the upload's
 * file name, and that the stored bytes are identical. stop shuts down both servers after each
 * test.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quanenor.terminal.util.ConnectivityChecks;

import app.media.AudioController;
import app.session.TaxiState;

import communication.CommunicationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** An audio message to the dispatcher: recorded, uploaded to the communication stand-in, announced to dispatch. */
@RunWith(RobolectricTestRunner.class)
public class AudioMessageTest {

    private TerminalRun run;
    private CommunicationServer files;

    @After
    public void stop() {
        run.stop();
        files.stop();
    }

    @Test
    public void recordsUploadsAndSendsTheLink() throws Exception {
        Path dir = Files.createTempDirectory("communication");
        files = CommunicationServer.start(6843, dir);
        run = new TerminalRun(6840, 6841, 6842, "100017", "1234");
        // The terminal must upload to this server, so its communication-server preference points
        // at the loopback port the server reports.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_communication_server", "127.0.0.1:" + files.port()).commit();
        // Turns on the audio dialog through the configuration store before start.
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit().putString("ShowAudioCommunicationDialog", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showMessageView();
        run.idle();
        run.click(run.main, R.id.fragment_message_thread_list_new_audio_message_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_audio_message_dispatcher_btn).performClick();
        // the countdown, then the recorder starts; the microphone's bytes land in the controller's file
        assertTrue(run.waitFor(() -> AudioController.getInstance().isRecording(), 6000));
        // The test writes known bytes into the file the recorder uses, so the upload can be
        // compared byte for byte.
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
        File recording = new File(AudioController.getInstance().getFilePath());
        // The parent directory may not exist yet, so mkdirs creates it before the write.
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), voice);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_audio_message_send_btn).performClick();

        assertTrue(run.waitFor(() -> !run.dispatch.audioToDispatcher().isEmpty(), 8000));
        String sent = run.dispatch.audioToDispatcher().get(0);
        assertTrue(sent, sent.startsWith("17: "));
        // substring(4) drops the "17: " prefix, leaving the name under which the server stored the
        // upload in dir.
        assertArrayEquals(voice, Files.readAllBytes(dir.resolve(sent.substring(4))));
        // Sending must also stop the recorder.
        assertEquals(false, AudioController.getInstance().isRecording());
    }
}
