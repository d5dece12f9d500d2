/*
 * Sets up a denied SMS permission with the terminal set to send texts. Connect must then request
 * SEND_SMS alone, under request code 9999, and record that the prompt was shown. Handing a denial
 * back through onRequestPermissionsResult must then bring up a non-cancelable MessageDialog with
 * the close-app message.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quanenor.terminal.activity.dialogs.MessageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Texting through the terminal asks once for the SMS permission; refused, the app closes through a fatal dialog. */
@RunWith(RobolectricTestRunner.class)
public class SmsPermissionTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theSmsPermissionIsAskedOnceAndItsRefusalCloses() throws Exception {
        run = new TerminalRun(5985, 5986, 5987, "100017", "1234");
        // TerminalRun's constructor grants SEND_SMS along with its other permissions, so it is
        // taken back here, before start().
        shadowOf(run.app).denyPermissions(Manifest.permission.SEND_SMS);
        // This preference is what makes the app need the SMS permission during sign-in.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_use_taxi_terminal_for_sending_sms", true).commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);

        assertTrue(run.waitFor(() -> shadowOf(run.main).getLastRequestedPermission() != null, 20000));
        ShadowActivity.PermissionsRequest request = shadowOf(run.main).getLastRequestedPermission();
        assertEquals(9999, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, request.requestedPermissions);
        // By the time the request is made, the prompt-shown flag must already be stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app).getBoolean("pref_key_send_sms_permission_prompt_was_shown", false));

        // Robolectric never answers a permission request, so the denial is delivered by calling
        // the callback directly with the same code and permissions.
        run.main.onRequestPermissionsResult(9999, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        run.idle();
        // Returns the latest showing MessageDialog even if another dialog has come on top of it.
        MessageDialog dialog = run.dialog(MessageDialog.class);
        run.saveDialog("sms-permission");
        assertEquals(run.main.getString(R.string.send_sms_permissions_close_app_message),
                ((TextView) dialog.findViewById(R.id.dialog_base_content)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
