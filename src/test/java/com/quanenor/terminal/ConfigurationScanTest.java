/*
 * Checks two ways the terminal gets its server settings. First, an install without a server
 * address asks an older terminal app for its configuration (request code 3) and stores that JSON
 * once the driver confirms. Then the settings screen opens the QR scanner (request code 1), a
 * generated camera frame carries a second JSON, and the result passed back to the settings
 * activity overwrites host, backup host, port, licence, pin and the driver credentials. frame
 * builds that camera frame.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quanenor.terminal.activity.ConfigurationScannerActivity;
import com.quanenor.terminal.activity.PreferencesActivity;
import com.quanenor.terminal.activity.fragments.PreferencesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The server settings from a configuration QR code and from an older terminal app. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScanTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /** A camera frame in NV21 whose luminance plane shows the QR code of text. */
    private static byte[] frame(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full-size luminance plane and then a half-size interleaved chroma plane, so
        // 400×400 needs 160000 + 80000 = 240000 bytes.
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules become luminance 0 and light ones 255, giving the decoder full
                // contrast.
                nv21[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // A chroma value of 128 is neutral, so the frame is grey and only luminance carries the
        // code.
        for (int i = size * size; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }

    @Test
    public void aScannedConfigurationCodeAndAnOlderTerminalsConfigurationAreStored() throws Exception {
        run = new TerminalRun(5730, 5731, 5740, "100017", "1234");
        // a new terminal: no server yet, so the main screen asks an older terminal app for its configuration
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(run.app);
        // Without a host the main screen behaves as a new install, which is what makes it ask the
        // older app.
        stored.edit().remove("pref_key_server_ip").commit();
        run.start();
        // the older terminal app hands over its configuration (request 3) and the driver accepts it
        Intent old = new Intent().putExtra("TERMINAL_CONFIGURATION",
                "{\"type\":\"config\",\"backup_host\":\"10.9.9.9\",\"port\":\"7002\",\"license\":\"100043\",\"pin\":\"1111\"}");
        // The main screen starts that request itself on start, and the test takes it and answers
        // as the other app would.
        ShadowActivity.IntentForResult request = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        assertEquals("com.taxi.GET_TERMINAL_CONFIGURATION", request.intent.getAction());
        shadowOf(run.main).receiveResult(request.intent, Activity.RESULT_OK, old);
        // idle lets the result handler run and show the confirmation dialog.
        run.idle();
        assertTrue(run.dialogShowing());
        run.confirmDialog();
        // only a backup host given: it becomes the host
        assertEquals("10.9.9.9", stored.getString("pref_key_server_ip", null));
        // The backup setting is cleared to an empty string instead of repeating the host.
        assertEquals("", stored.getString("pref_key_server_ip_backup", null));
        assertEquals("7002", stored.getString("pref_key_port_number", null));
        assertEquals("100043", stored.getString("pref_key_licence", null));
        assertEquals("1111", stored.getString("pref_key_pin", null));

        // settings → connection → load from QR code (no session: the entry is open)
        run.main.openSettings();
        // Other intents may be queued before it, and the loop skips those without a component
        // until the explicit settings intent.
        Intent settings = shadowOf(run.main).getNextStartedActivity();
        while (settings.getComponent() == null) settings = shadowOf(run.main).getNextStartedActivity();
        // Robolectric does not launch started activities, so the settings activity is built from
        // that intent here.
        ActivityController<PreferencesActivity> prefsController = Robolectric.buildActivity(PreferencesActivity.class, settings).setup();
        PreferencesActivity prefs = prefsController.get();
        run.idle();
        PreferencesFragment root = (PreferencesFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.activity_preferences_content_frame);
        root.findPreference("pref_key_connection_settings_screen").performClick();
        run.idle();
        PreferencesFragment screen = (PreferencesFragment) prefs.getSupportFragmentManager().findFragmentByTag("pref_key_connection_settings_screen");
        assertTrue(screen.findPreference("pref_key_server_ip").isEnabled());
        assertTrue(screen.findPreference("pref_key_licence").isEnabled());
        screen.findPreference("pref_key_load_qr_code").performClick();
        ShadowActivity.IntentForResult scan = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);

        ActivityController<ConfigurationScannerActivity> scannerController =
                Robolectric.buildActivity(ConfigurationScannerActivity.class, scan.intent).setup();
        ConfigurationScannerActivity scanner = scannerController.get();
        run.idle();
        // one preview per resume
        scannerController.pause().resume();
        assertEquals(1, ((FrameLayout) scanner.findViewById(R.id.activity_configuration_scanner_camera_preview)).getChildCount());

        // The scanner's camera is read by reflection to set a 400×400 NV21 preview that matches
        // the frame built above.
        Field field = ConfigurationScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(400, 400);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        run.click(scanner, R.id.activity_configuration_scanner_scan);
        // Pressing scan must start the preview before a frame can be delivered.
        assertTrue(shadowOf(camera).isPreviewing());
        // The port is a JSON number here but a string in the older app's text; both end up stored
        // as strings.
        shadowOf(camera).invokePreviewCallback(frame("{\"type\":\"config\",\"host\":\"10.1.2.3\",\"backup_host\":\"10.1.2.4\","
                + "\"port\":7001,\"license\":\"100042\",\"pin\":\"4321\",\"driverLogin\":\"jan\",\"driverPassword\":\"tajne\"}", 400));
        assertTrue(run.waitFor(scanner::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // As on a device, the settings activity is paused while the scanner runs and gets the
        // result before it resumes.
        prefsController.pause();
        shadowOf(prefs).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        prefsController.resume();
        run.idle();
        assertEquals("10.1.2.3", stored.getString("pref_key_server_ip", null));
        assertEquals("10.1.2.4", stored.getString("pref_key_server_ip_backup", null));
        assertEquals("7001", stored.getString("pref_key_port_number", null));
        assertEquals("100042", stored.getString("pref_key_licence", null));
        assertEquals("4321", stored.getString("pref_key_pin", null));
        assertEquals("jan", stored.getString("pref_key_driver_login", null));
        assertEquals("tajne", stored.getString("pref_key_driver_password", null));
        // The host summary shows its value, while the licence summary is masked as six asterisks.
        assertEquals("10.1.2.3", screen.findPreference("pref_key_server_ip").getSummary().toString());
        assertEquals("******", screen.findPreference("pref_key_licence").getSummary().toString());
    }
}
