/*
 * Signs in through the loopback servers, opens the settings from the main screen and drives the
 * preference screens in a PreferencesActivity that the test builds itself. While signed in, the
 * connection screen must mask the licence and PIN, show the server address as its summary, and
 * disable every connection field but the communication-server choice. A click on the header must
 * then return to the root screen.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanenor.terminal.activity.PreferencesActivity;
import com.quanenor.terminal.activity.fragments.PreferencesFragment;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings through the running app, signed in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Builds a fresh TerminalRun on its own ports and returns only once the service is connected
     * and the taxi status reads 1, which the server restores on sign-in.
     */
    private void signIn() throws Exception {
        run = new TerminalRun(5710, 5711, 5720, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
    }

    /** The settings menu entry opens the settings; the connection screen masks secrets and stays locked in a session. */
    @Test
    public void settingsScreenMasksSecretsKeepsSummariesAndLocksTheServerInASession() throws Exception {
        signIn();
        run.main.openSettings();
        // Robolectric records a started activity instead of launching it, so the test reads the
        // recorded intent and builds the activity from it.
        Intent next = shadowOf(run.main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        // Building from next keeps whatever the main screen put on the intent; setup() takes the
        // activity through create, start and resume.
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        run.idle();
        run.save(prefs, "settings");
        PreferencesFragment root = (PreferencesFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.activity_preferences_content_frame);
        // The click opens a child PreferencesFragment, which is found below by the same key used
        // as its fragment tag.
        root.findPreference("pref_key_connection_settings_screen").performClick();
        run.idle();
        run.save(prefs, "settings-connection");
        PreferencesFragment screen = (PreferencesFragment) prefs.getSupportFragmentManager().findFragmentByTag("pref_key_connection_settings_screen");
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.activity_preferences_header).getVisibility());
        assertEquals(prefs.getString(R.string.connection_settings), ((TextView) prefs.findViewById(R.id.header_title)).getText().toString());
        // The licence 100017 has six characters and the PIN 1234 has four, the same counts as the
        // asterisks expected here.
        assertEquals("******", screen.findPreference("pref_key_licence").getSummary().toString());
        assertEquals("****", screen.findPreference("pref_key_pin").getSummary().toString());
        assertEquals("127.0.0.1", screen.findPreference("pref_key_server_ip").getSummary().toString());
        // These fields are checked while the session is live.
        assertFalse(screen.findPreference("pref_key_server_ip").isEnabled());
        assertFalse(screen.findPreference("pref_key_port_number").isEnabled());
        assertFalse(screen.findPreference("pref_key_licence").isEnabled());
        assertFalse(screen.findPreference("pref_key_pin").isEnabled());
        assertFalse(screen.findPreference("pref_key_load_qr_code").isEnabled());
        assertTrue(screen.findPreference("pref_key_communication_server").isEnabled());

        // the header takes the driver back to the root
        prefs.findViewById(R.id.activity_preferences_header).performClick();
        run.idle();
        // On the root screen the header is hidden again.
        assertEquals(View.GONE, prefs.findViewById(R.id.activity_preferences_header).getVisibility());
    }
}
