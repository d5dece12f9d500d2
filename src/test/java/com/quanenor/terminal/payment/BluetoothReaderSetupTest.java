package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import cardbackend.CardBackendServer;
import cardreader.SimulatedPinPlus;

/**
 * The PIN+ set up over Bluetooth Smart: nothing on the audio jack, the simulated reader advertises itself, the payment
 * settings' scan lists it, and the back end's newer firmware goes into it over the link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderSetupTest {

    private TerminalRun run;
    private CardBackendServer backend;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (backend != null) backend.stop();
    }

    /** The button the payment settings show for a reader the scan found, waiting for it. */
    private View listed(PaymentSettingsActivity settings, String name) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        assertTrue(run.waitFor(() -> {
            settings.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 10000));
        return found.get(0);
    }

    /** The settings' request for the Bluetooth permissions after the one before, waiting for it. */
    private ShadowActivity.PermissionsRequest permissionsAsked(PaymentSettingsActivity settings, ShadowActivity.PermissionsRequest before) throws InterruptedException {
        assertTrue(run.waitFor(() -> shadowOf(settings).getLastRequestedPermission() != before, 10000));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        return request;
    }

    /**
     * The merchant who has not chosen a reader (setup@example.com) picks the PIN+ in the payment settings, refuses the
     * Bluetooth permissions, then grants them, and picks a reader in the scan's list, twice: one out of reach, then the
     * simulated reader on 1.0.1.0, which is connected, kept as the merchant's Bluetooth reader and loaded with 1.0.2.0.
     */
    @Test
    public void setupConnectsTheAdvertisingPinPlusAndLoadsTheNewerFirmware() throws Exception {
        run = new TerminalRun(6930, 6931, 6932, "100017", "1234");
        backend = run.startCardBackend();
        View sumup = PaymentRuns.sumUpWithFare(run);
        sumup.findViewById(R.id.continue_btn).performClick();
        Activity login = run.openStartedForResult();
        ((EditText) login.findViewById(R.id.login_email)).setText("setup@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(5, run.answerStartedForResult(login));
        // a reader that advertises but is out of reach: each connection attempt fails (status 133); as on Android 12,
        // its name and connection need the Bluetooth connect permission
        new SimulatedPinPlus().advertise("PIN+ 7000000", "00:11:22:33:44:77");
        BluetoothDevice far = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(far).setShouldThrowSecurityExceptions(true);
        shadowOf(far).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        Activity checkout = run.openStartedForResult();
        assertTrue(run.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, 10000));
        PaymentSettingsActivity settings = Robolectric.buildActivity(PaymentSettingsActivity.class,
                shadowOf(checkout).getNextStartedActivity()).setup().get();
        RadioGroup preferences = (RadioGroup) settings.findViewById(4).getParent();
        TextView status = (TextView) ((ViewGroup) preferences.getParent()).getChildAt(1);

        // picked, the PIN+ asks for the Bluetooth permissions first; refused, the setup says so with nothing checked
        settings.findViewById(4).performClick();
        ShadowActivity.PermissionsRequest refused = permissionsAsked(settings, null);
        settings.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(settings.getString(R.string.sumup_bluetooth_permission), status.getText().toString());
        assertEquals(View.NO_ID, preferences.getCheckedRadioButtonId());

        // picked again and granted: the scan; the reader picked gets one more try, then the setup fails with nothing
        // checked, the settings saying so each time
        settings.findViewById(4).performClick();
        ShadowActivity.PermissionsRequest granted = permissionsAsked(settings, refused);
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        settings.onRequestPermissionsResult(granted.requestCode, granted.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        List<String> shown = new ArrayList<>();
        status.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        listed(settings, "PIN+ 7000000").performClick();
        assertTrue(run.waitFor(() -> preferences.getCheckedRadioButtonId() == View.NO_ID, 10000));
        assertEquals(2, shadowOf(far).getBluetoothGatts().size());
        assertEquals(List.of(settings.getString(R.string.sumup_reader_setup_retry), settings.getString(R.string.sumup_reader_setup_failed)), shown);

        // the simulated reader switched on: the next scan lists it too, and the reader out of reach once
        new SimulatedPinPlus().advertise("PIN+ 5000000", "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setShouldThrowSecurityExceptions(true);
        settings.findViewById(4).performClick();
        View near = listed(settings, "PIN+ 5000000");
        ArrayList<View> farListed = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(farListed, "PIN+ 7000000", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, farListed.size());
        near.performClick();
        assertTrue("the settings close once the firmware is in", run.waitFor(settings::isFinishing, 60000));
        assertEquals(ConnectionMode.BLUETOOTH_SMART, CoreState.getConnectionMode());
        assertEquals("00:11:22:33:44:55", CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
        assertEquals("1.0.2.0", CoreState.Instance().get(ReaderLibManager.class).getDevice().getDeviceInfo().getFirmwareVersion());
    }
}
