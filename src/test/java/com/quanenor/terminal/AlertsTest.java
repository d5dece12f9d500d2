package com.quanenor.terminal;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The service's alerts (TerminalReceiver) for what the server tells: queue position, a new message, another taxi's panic. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private TerminalRun run;
    private final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        run.stop();
    }

    private boolean played(int sound) throws InterruptedException {
        return run.waitFor(() -> sounds.stream().anyMatch(s -> s.getSourceResId() == sound), 15000);
    }

    @Test
    public void alertsForQueuePositionNewMessageAndPanic() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_sounds_first_in_queue_sound", true)
                .putBoolean("pref_key_sounds_new_message_sound", true).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // free in the centre: the server puts the taxi first in the area's queue
        run.moveTo(52.2300, 21.0100);
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(played(R.raw.queue_up));

        // a message from the dispatcher while the driver is in another app
        run.leaveApp();
        run.dispatch.sendMessage(17, "Call the office");
        assertTrue(played(R.raw.new_message));
        run.backToApp();

        // taxi 42 presses its panic button: the alarm, and where and which car it is
        run.dispatch.pressPanic(42, 52.2290, 21.0120);
        assertTrue(played(R.raw.alarm));
        assertTrue(run.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.dialog_base_content) != null
                && ((TextView) d.findViewById(R.id.dialog_base_content)).getText().toString().contains("Toyota Corolla, black")), 5000));
    }
}
