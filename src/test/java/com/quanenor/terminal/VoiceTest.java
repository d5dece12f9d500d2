/*
 * Drives one full terminal run with no speech engine and checks the two connection alerts. Before
 * start, every MediaPlayer Robolectric creates is recorded, so a sound counts as played once a
 * player exists. The test declines the speech-engine dialog, connects, and waits for the no-GPS
 * toast with at least one player created. It then stops the dispatch server and waits for the
 * no-connection toast, checking that more players were created after the GPS count was taken.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.quanenor.terminal.activity.dialogs.AskAboutTtsDialog;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voice and alerts: no speech engine on the device, and the service's alerts (TerminalReceiver). */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void asksForASpeechEngineAndAlertsWithoutGpsAndConnection() throws Exception {
        run = new TerminalRun(6860, 6861, 6862, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_sounds_no_gps_signal_sound", true)
                .putBoolean("pref_key_sounds_no_data_connection_sound", true).commit();
        // The create listener adds while the test reads size(); a CopyOnWriteArrayList lets both
        // happen without a lock.
        List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
        // Every data source gets a 500 ms duration and no preparation delay, so any sound the app
        // loads can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Each player adds its shadow when it is constructed, so the list size is the number of
        // players created so far.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        run.start();

        // Robolectric's device has no speech engine: the main screen offers to install one
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialog must be showing, not only shown once earlier.
        assertTrue(shown.stream().anyMatch(d -> d instanceof AskAboutTtsDialog && d.isShowing()));
        Dialog ask = shown.stream().filter(d -> d instanceof AskAboutTtsDialog).findFirst().get();
        assertEquals(View.VISIBLE, ask.findViewById(R.id.dialog_ask_about_tts_engine_not_available_tv).getVisibility());
        // Declining the install lets the flow go on to the connect button.
        ask.findViewById(R.id.dialog_ask_about_tts_no_btn).performClick();
        run.idle();

        run.click(run.main, R.id.fragment_start_connect);
        // Up to 20 s for the connection and taxi status 1.
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        // connected without a GPS fix: sound and toast
        assertTrue(run.waitFor(() -> run.app.getString(R.string.no_gps_sound_toast).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // This count marks where the GPS alert's players end, so any growth after this point comes
        // from the loss of the server.
        int gpsSounds = sounds.size();
        assertTrue(gpsSounds > 0);

        // the server goes away: after 5 s without a connection, sound and toast
        run.dispatch.stop();
        assertTrue(run.waitFor(() -> run.app.getString(R.string.no_connection_sound_toast).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The growth must be strict: the no-connection alert has to create its own player.
        assertTrue(sounds.size() > gpsSounds);
    }
}
