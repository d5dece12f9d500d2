/*
 * Drives app startup through a permission chain that restarts from onResume while askPermissions
 * is true. The chain asks for the base permissions (request 124), then on Android Q and later for
 * background location once (request 125). It may then show a one-time location warning that opens
 * the app settings, and finally binds ConnectionServiceBinder. onConnected opens MainActivity at
 * once if the service reports connected, or after two seconds otherwise, and finishes. The flags
 * stop a resume caused by a closing system dialog from stacking new requests. The splash look
 * comes from a stored type, and a close broadcast can end the activity early.
 */
package com.quanenor.terminal.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.service.ConnectionServiceBinder;
import com.quanenor.terminal.util.AppPreferences;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

/**
 * Splash screen. It asks for permissions, binds the connection service, then opens MainActivity
 * and finishes.
 */
public class StartActivity extends FragmentActivity implements ConnectionServiceBinder.ConnectionListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Created in onCreate. It is bound by connectService and unbound in onStop.
     */
    private ConnectionServiceBinder service = null;

    private final CloseReceiver closeReceiver = new CloseReceiver();

    /**
     * Main-looper handler for the delayed start of MainActivity. onStop removes every pending
     * callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While true, each onResume runs requestAppPermissions. It is false while request 125 or the
     * denial dialog is open, so the resume that follows those dialogs does not stack a second
     * request.
     */
    private boolean askPermissions = true;
    /**
     * Makes the background location request happen at most once per activity instance.
     */
    private boolean askBackgroundLocation = true;
    /**
     * When true, onConnected finishes without opening MainActivity.
     */
    private boolean finishOnStart = false;

    /**
     * The check in onPermissionsGranted compares against this list only. Background location is
     * requested separately on Q and later, so it is not required there. WRITE_EXTERNAL_STORAGE is
     * declared up to API 32 only, so from 33 on it is left out.
     */
    private final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE,
    } : new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Finishes only when the broadcast carries closedAllowed=true; the extra defaults to false.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = "onReceive " + intent.getAction();

            if (intent.getAction().equals("com.quanenor.terminal.CLOSE_APPLICATION")) {
                boolean isClosedAllowed = intent.getBooleanExtra("closedAllowed", false);

                if (isClosedAllowed) {
                    finish();
                }
            }
        }
    }

    /**
     * On Q and later, while the warning flag is set, a non-cancelable dialog is shown and the
     * service is not bound on this pass. After the user returns from settings, the next onResume
     * runs the chain again, finds the flag cleared and binds. Below Q the service is bound
     * directly.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AppPreferences.isShowLocationPermissionWarning()) {
                MessageDialog messageDialog = new MessageDialog(this, getString(R.string.permission_location_warning_title), getString(R.string.permission_location_warning_message));
                messageDialog.setCancelable(false);
                messageDialog.setPositiveButton(R.string.OK, (dialog, which) -> {
                    onLocationWarningConfirmed(dialog, which);
                });
                messageDialog.show();
            }
            else {
                connectService();
            }
        } else {
            connectService();
        }
    }

    private void requestAppPermissions() {
        // Succeeds only when every entry in permissions is already granted.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            // From Android Q on, background location is asked once, in a request of its own after
            // the base permissions (Android 11 ignores it in the same request). onResume waits
            // while it is open, and the start goes on whatever the answer (request code 125).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && askBackgroundLocation
                    && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Both flags are cleared before asking. The resume that follows the system dialog
                // then does nothing, and the 125 callbacks restart the chain.
                askBackgroundLocation = false;
                askPermissions = false;
                EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale_message), 125, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                checkLocationPermission();
            }
        } else {
            // Request 124 asks for the whole base list together.
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale_message), 124, permissions);
        }
    }

    /**
     * Types 1 and 2 have their own colour, and every other value falls back to the default.
     */
    private int getSplashColor(int splashType) {
        switch (splashType) {
            case 1: return ContextCompat.getColor(this, R.color.pandacab);
            case 2: return ContextCompat.getColor(this, R.color.h);
        }

        return ContextCompat.getColor(this, R.color.f);
    }

    private int getSplashLogo(int splashType) {
        switch (splashType) {
            case 1: return R.drawable.start_logo_pandacab;
            case 2: return R.drawable.start_logo_eko;
        }

        return R.drawable.start_logo;
    }

    /**
     * The flag is cleared before settings open, so the warning is shown only once.
     */
    private void onLocationWarningConfirmed(DialogInterface dialog, int which) {
        AppPreferences.setShowLocationPermissionWarning(false);
        openAppSettings();
    }

    private void connectService() {
        // Because askPermissions stays true after the chain completes, every resume reaches this
        // bind again, matching the unbind in onStop.
        service.bind();
    }

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in its task instead of
        // stacking a second copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page in system settings.
        Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private void updateSplashScreen() {
        int splashType = AppPreferences.getSplashscreenType();

        String message = "updateSplashScreen " + splashType;

        View quanenorContainer = findViewById(R.id.activity_start_quanenor_container);
        View otherContainer = findViewById(R.id.activity_start_other_container);

        // Types 1 and 2 use the other container with a coloured background and logo. Any other
        // value shows the quanenor container.
        if ((splashType == 1) || (splashType == 2)) {
            findViewById(R.id.activity_start).setBackgroundColor(getSplashColor(splashType));
            ((ImageView) findViewById(R.id.activity_start_image_start_logo)).setImageResource(getSplashLogo(splashType));

            findViewById(R.id.activity_start_powered_by_tv).setVisibility(splashType == 0 ? View.GONE : View.VISIBLE);

            quanenorContainer.setVisibility(View.GONE);
            otherContainer.setVisibility(View.VISIBLE);
        } else {
            quanenorContainer.setVisibility(View.VISIBLE);
            otherContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        String message = "onPermissionsGranted " + requestCode + " " + perms;

        // A grant on 125 finishes the background step. If the activity is not resumed, the next
        // onResume continues, and with askBackgroundLocation now false it reaches
        // checkLocationPermission.
        if (requestCode == 125) {
            askPermissions = true;
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                checkLocationPermission();
            return;
        }

        // perms holds the permissions granted in this request. Any missing base permission stops
        // the chain here.
        boolean allPermissionsGranted = true;

        for (String reqPerm : permissions) {
            if (!perms.contains(reqPerm)) {

                String msg2 = "permission is missing " + reqPerm;

                allPermissionsGranted = false;
            }
        }

        // When not resumed, the following onResume continues the path, because askPermissions is
        // still true.
        if (allPermissionsGranted && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            requestAppPermissions();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        String message = "onPermissionsDenied " + requestCode + " " + perms;

        // Background location is optional: the start goes on without it.
        if (requestCode == 125) {
            askPermissions = true;
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                checkLocationPermission();
            return;
        }

        // Stops onResume from asking again while the denial dialog is open.
        askPermissions = false;

        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.permissions_dialog_title), getString(R.string.permissions_dialog_message));
        messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK ends this activity and sends the user to the app settings, so a later launch
                // starts the chain fresh.
                finish();

                askPermissions = true;

                openAppSettings();
            }
        });
        messageDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into the onPermissionsGranted and
        // onPermissionsDenied callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onConnected() {
        if (finishOnStart) {
            finish();
        } else {
            // When the service reports connected, MainActivity opens at once. Otherwise it opens
            // after 2000 ms whatever the connection state is.
            if (service.getService().isConnected()) {
                openMainActivity();
                finish();
            } else {
                // Runs on the main thread after the delay.
                handler.postDelayed(() -> {
                    openMainActivity();
                    finish();
                }, 2000);
            }
        }
    }

    @Override
    public void onRationaleAccepted(int value) {
        // nothing
    }

    @Override
    public void onRationaleDenied(int value) {
        // nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity is both the context and the ConnectionListener, so onConnected is called
        // once the bind completes.
        service = new ConnectionServiceBinder(this, this, "StartActivity");

        setContentView(R.layout.activity_start);

        // The window stays awake during startup unless the preference turns this off.
        if (!AppPreferences.isDisableKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        updateSplashScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(closeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Not exported, so only broadcasts from this app reach closeReceiver. onPause unregisters
        // it.
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter("com.quanenor.terminal.CLOSE_APPLICATION"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (askPermissions) {
            requestAppPermissions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinding and dropping the pending delayed start mean that stopping during the
        // two-second wait opens nothing. A later resume binds again and onConnected runs once
        // more.
        service.unbind();
        handler.removeCallbacksAndMessages(null);
    }
}
