/*
 * Tests two cases of location-spoofing detection using packages installed through Robolectric's
 * package manager shadow. An installed package that requests the mock-location permission must
 * block connecting, with a message naming it. Once that package is removed, a package the app
 * treats as a hook framework must let the session connect, then show a non-cancelable dialog whose
 * button finishes the activity.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.quanenor.terminal.activity.dialogs.MessageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fake-GPS app stops the sign-in with its dialog; mock locations (a hook framework) end the session with a fatal one. */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Builds a PackageInfo with the package name, the requested permissions and a fixed label. The
     * first dialog appends that label to its message.
     */
    private PackageInfo app(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = "Fake GPS";
        return info;
    }

    /**
     * Returns an empty string when no MessageDialog is showing, so polling waits need no null
     * check.
     */
    private String dialogText() {
        MessageDialog dialog = run.dialog(MessageDialog.class);
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.dialog_base_content)).getText().toString();
    }

    @Test
    public void fakeGpsAndMockLocationsAreRefused() throws Exception {
        run = new TerminalRun(5980, 5981, 5982, "100017", "1234");
        run.start();
        shadowOf(run.app.getPackageManager()).installPackage(app("com.example.fakegps", "android.permission.ACCESS_MOCK_LOCATION"));
        run.click(run.main, R.id.fragment_start_connect);
        // No wait here: the dialog is expected to appear directly from the click.
        run.saveDialog("fake-gps-app");
        assertEquals(run.main.getString(R.string.gps_fake_location_app_installed) + "\nFake GPS", dialogText());
        // waitFor returning false after 2 s is the check that no connection was made.
        assertFalse(run.waitFor(run.service::isConnected, 2000));
        run.dialog(MessageDialog.class).dismiss();

        // the fake-GPS app removed, a hook framework that fakes locations installed: signed in, then closed
        shadowOf(run.app.getPackageManager()).deletePackage("com.example.fakegps");
        // Installed with no requested permissions, unlike the first package.
        shadowOf(run.app.getPackageManager()).installPackage(app("de.robv.android.xposed.installer"));
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> dialogText().equals(run.main.getString(R.string.gps_fake_location_enabled_open_settings)), 20000));
        MessageDialog dialog = run.dialog(MessageDialog.class);
        run.saveDialog("mock-location");
        // The fatal dialog must not be cancelable; only its button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(run.main::isFinishing, 5000));
    }
}
