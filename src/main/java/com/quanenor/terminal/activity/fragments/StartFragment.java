/*
 * Runs the terminal's start screen, whose buttons open help, settings, statistics and a close
 * confirmation, toggle basic mode, and begin connecting. Connect checks runtime permissions, may
 * show a one-time location warning, and then picks one of three paths from stored preferences:
 * driver login, a licence/PIN car dialog, or an automatic settings load. Each network step runs on
 * a new thread that submits a request to a single-thread executor, waits at most 30 seconds, and
 * posts the result to the UI thread. On success, values are stored in AppPreferences and the flow
 * ends in startMainService. Progress dialogs are driven through a TerminalBroadcaster created in
 * onCreate.
 */
package com.quanenor.terminal.activity.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.LoginDialog;
import com.quanenor.terminal.activity.dialogs.DriverLoginDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.SelectTaxiDialog;
import com.quanenor.terminal.activity.dialogs.StatisticsDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.broadcast.TerminalBroadcaster;
import lib.taxi.app.driver.DriverDetailsRequest;
import lib.taxi.app.driver.LoginRequest;
import lib.taxi.app.driver.TaxiRequest;
import lib.taxi.app.driver.response.DriverDetailsResponse;
import lib.taxi.app.driver.response.TaxiInfo;
import lib.taxi.app.driver.response.TaxiResponse;
import lib.taxi.app.car.CarRequest;
import lib.taxi.app.car.response.CarResponse;
import app.server.SettingsFetcher;
import lib.taxi.app.server.model.TerminalSettings;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class StartFragment extends Fragment {
    /**
     * Set once in onCreate. The background runnables use it to post work to the UI thread and to
     * build their dialogs.
     */
    private FragmentActivity activity = null;
    /**
     * Broadcasts the progress-dialog, basic-version and close requests. It is created in onCreate,
     * so every flow assumes onCreate has already run.
     */
    private TerminalBroadcaster presenter = null;
    // WRITE_EXTERNAL_STORAGE is declared up to API 32 only, so from 33 on it is left out.
    private final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE
    } : new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE
    };

    /**
     * On API 29 and up, a non-cancelable warning is shown while the stored flag is set. Pressing
     * OK only clears the flag, so the next Connect press reaches continueStartup. Below API 29, or
     * once the flag is cleared, startup continues directly.
     */
    private void checkLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AppPreferences.isShowLocationPermissionWarning()) {
                final MessageDialog md = new MessageDialog(this.activity, getString(R.string.permission_location_warning_title),
                        getString(R.string.permission_location_warning_message));
                md.setCancelable(false);
                md.setPositiveButton(R.string.OK, (dialog, which) -> AppPreferences.setShowLocationPermissionWarning(false));
                md.show();
            } else {
                continueStartup();
            }
        }else{
            continueStartup();
        }
    }

    private void requestPermissions() {
        // Only the five base permissions are checked. On API 29 the request also asks for
        // background location, but granting the base five is enough to continue. Code 124
        // identifies this request in the permission result.
        if (EasyPermissions.hasPermissions(activity, permissions)) {
            checkLocationPermission();
        } else {
            // A mutable copy is needed because the list returned by Arrays.asList cannot grow.
            List<String> permissionsList = new ArrayList<>(Arrays.asList(permissions));
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                permissionsList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale_message), 124,
                    permissionsList.toArray(new String[0]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // this.permissions is the field; the parameter with the same name shadows it, so the
        // results array itself is not inspected.
        if (requestCode == 124 && EasyPermissions.hasPermissions(activity, this.permissions)) {
            checkLocationPermission();
        }
    }

    /**
     * Starts the connection in the application object first, then shows the wait screen through
     * the host's ConnectionCallbacks. If there is no activity or no controller, an unknown-error
     * message is shown, but the connection has already been started by then.
     */
    private void startMainService()
    {
        MyApplication.getInstance().startConnection();
        // Falls back to getActivity when the cached activity is null.
        final FragmentActivity act = activity != null ? activity : getActivity();
        if(act != null){
            final ConnectionCallbacks controller = ((TerminalCallbacks) act).getConnectionCallbacks();
            if(controller != null){
                controller.showWait();
            }else{
                MyApplication.getInstance().showErrorRes(R.string.unknown_error);
            }
        }else{
            MyApplication.getInstance().showErrorRes(R.string.unknown_error);
        }
    }

    /**
     * Fetches the driver's taxis after a successful login and decides between starting at once,
     * opening taxi selection, or showing an error. Its login is the string returned by the login
     * request.
     */
    private class DriverDetailsRunnable implements Runnable {
        private final String login;

        public DriverDetailsRunnable(String login) {
            this.login = login;
        }

        private void handleDriverDetails(DriverDetailsResponse res) {
            presenter.notifyShowProgressDialogConnecting(false, false);
            String TAG = "DriverDetailsRunnable: res:" + res.toString();
            // The order timeout is stored before the branch, so it is kept even when the taxi list
            // turns out to be empty.
            TaxiState.instance.setOrderTimeout(res.getOrderTimeout());
            if (res.getTaxis().isEmpty()) {
                final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                        getString(R.string.driver_details_missing_taxi));
                md.setPositiveButton(R.string.OK, (dialog, which) -> {

                });
                md.show();
            } else if (res.getTaxis().size() == 1 && !res.isSelectionRequired()) {
                AppPreferences.setLicence(res.getTaxis().get(0).getLicence());
                AppPreferences.setPin(res.getTaxis().get(0).getPin());
                startMainService();
            } else {
                // The login string fills showTaxiSelection's plateNumber parameter, and
                // SelectTaxiRunnable later sends it as its login.
                showTaxiSelection(login, res);
            }
        }

        private void postDriverDetails(final DriverDetailsResponse res) {
            // Don't update the UI if the request was cancelled
            if (Thread.interrupted()) {
                return;
            }

            // Posting keeps the dialog and preference work on the UI thread.
            activity.runOnUiThread(() -> handleDriverDetails(res));
        }

        private void showDriverError() {
            presenter.notifyShowProgressDialogConnecting(false, false);
            final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                    getString(R.string.driver_details_error));
            md.setPositiveButton(R.string.OK, (dialog, which) -> {

            });
            md.show();
        }

        @Override
        public void run() {
            // A fresh single-thread executor is created per run. This thread blocks on the future
            // so it can enforce the 30-second limit.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final Future<?> future = executorService.submit(
                    new DriverDetailsRequest(login, res -> postDriverDetails(res)));
            try {
                // A timeout, interruption or request exception lands in the catch block.
                // cancel(true) interrupts the worker thread, which is what the Thread.interrupted
                // checks in the post methods look for.
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                future.cancel(true);
                activity.runOnUiThread(() -> showDriverError());
            }
            // shutdownNow releases the executor's thread whether or not the request has finished.
            executorService.shutdownNow();
        }
    }


    private class LoginRunnable implements Runnable {
        private final String login;
        private final String password;
        /**
         * Boxed, and unboxed in handleLoginResponse, so a null value would throw there.
         */
        private final Boolean rememberLogin;

        public LoginRunnable(String login, String password, Boolean rememberLogin) {
            this.login = login;
            this.password = password;
            this.rememberLogin = rememberLogin;
        }

        private void showLoginError() {
            presenter.notifyShowProgressDialogConnecting(false, false);
            final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                    getString(R.string.driver_login_error));
            md.setPositiveButton(R.string.OK, (dialog, which) -> {

            });
            md.show();
        }
        /**
         * A null response counts as a failed login. A non-null response becomes the login passed
         * to DriverDetailsRunnable.
         */
        private void handleLoginResponse(final String res) {
            if (Thread.interrupted() || res == null) {
                activity.runOnUiThread(this::showLoginError);
                return;
            }

            // Credentials are saved only after a usable response. When remember is unchecked,
            // empty strings overwrite any earlier saved pair.
            if (rememberLogin) {
                AppPreferences.setDriverLogin(login);
                AppPreferences.setDriverPassword(password);
            } else {
                AppPreferences.setDriverLogin("");
                AppPreferences.setDriverPassword("");
            }
            // The details step runs on its own thread, so this callback returns without waiting
            // for it.
            final Thread driverDetailsThread = new Thread(new DriverDetailsRunnable(res));
            driverDetailsThread.start();
        }

        /**
         * Used on the timeout or exception path; it shows the same message as showLoginError.
         */
        private void showLoginFailure() {
            presenter.notifyShowProgressDialogConnecting(false, false);
            final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                    getString(R.string.driver_login_error));
            md.setPositiveButton(R.string.OK, (dialog, which) -> {

            });
            md.show();
        }

        @Override
        public void run() {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final Future<?> future = executorService.submit(
                    new LoginRequest(login, password, this::handleLoginResponse));
            try {
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                future.cancel(true);
                activity.runOnUiThread(this::showLoginFailure);
            }
            executorService.shutdownNow();
        }
    }

    /**
     * The connecting progress is shown before the login thread starts, and each failure path in
     * the runnables hides it again.
     */
    private void loginDriver(String login, String password, Boolean rememberLogin) {
        String TAG = "login: " + login + " pwd:" + password;
        presenter.notifyShowProgressDialogConnecting(true, false);
        final Thread loginThread = new Thread(new LoginRunnable(login, password, rememberLogin));
        loginThread.start();
    }


    /**
     * Registers the taxi chosen in the selection dialog for the driver login it was built with.
     */
    private class SelectTaxiRunnable implements Runnable {
        private final String login;
        private final Integer taxiId;

        public SelectTaxiRunnable(String login, Integer taxiId) {
            this.login = login;
            this.taxiId = taxiId;
        }
        private void handleTaxiResult(TaxiResponse res) {
            String TAG = "SelectTaxiRunnable: res:" + res.toString();
            // On success, the licence and PIN from the response are saved and the progress dialog
            // stays up for 3000 ms before it is hidden and the main service starts. On failure,
            // the server's error message is shown.
            if (res.isSuccess()) {
                AppPreferences.setLicence(res.getTaxi().getLicence());
                AppPreferences.setPin(res.getTaxi().getPin());
                final Timer timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling the one-shot timer ends its background thread once
                                // the task has fired.
                                timer.cancel();
                                activity.runOnUiThread(() -> {
                                    presenter.notifyShowProgressDialogConnecting(false, false);
                                    startMainService();
                                });
                            }
                        },
                        3000
                );
            } else {
                presenter.notifyShowProgressDialogConnecting(false, false);
                final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                        res.getErrorMessage());
                md.setPositiveButton(R.string.OK, (dialog, which) -> {

                });
                md.show();
            }
        }
        private void postTaxiResult(final TaxiResponse res) {
            // Don't update the UI if the request was cancelled
            if (Thread.interrupted()) {
                return;
            }
            activity.runOnUiThread(() -> handleTaxiResult(res));
        }
        private void showTaxiError() {
            presenter.notifyShowProgressDialogConnecting(false, false);
            final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                    getString(R.string.select_taxi_error));
            md.setPositiveButton(R.string.OK, (dialog, which) -> {

            });
            md.show();
        }
        @Override
        public void run() {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final Future<?> future = executorService.submit(
                    new TaxiRequest(login, taxiId, this::postTaxiResult));
            try {
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                future.cancel(true);
                activity.runOnUiThread(this::showTaxiError);
            }
            executorService.shutdownNow();
        }
    }

    /**
     * Registers a plate number for a licence. It is reached only after a settings load, and only
     * when the car-select option is on.
     */
    private class ChooseCarRunnable implements Runnable {
        private final int licenseId;
        private final String plateNumber;
        public ChooseCarRunnable(int licenseId, String plateNumber) {
            this.licenseId = licenseId;
            this.plateNumber = plateNumber;
        }
        private void onCarInfoReceived(CarResponse res) {
            if (res == null) {
                presenter.notifyShowProgressDialogConnecting(false, false);
                final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                        getString(R.string.choosing_car_error));
                md.setPositiveButton(R.string.OK, (dialog, which) -> {

                });
                md.show();
            } else if(res.errorCode != 0) {
                presenter.notifyShowProgressDialogConnecting(false, false);
                final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                        res.getErrorMessage());
                md.setPositiveButton(R.string.OK, (dialog, which) -> {

                });
                md.show();
            } else {
                // Success waits 3000 ms on a timer thread, then starts the main service on the UI
                // thread.
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(StartFragment.this::startMainService);
                            }
                        },
                        3000
                );
            }
        }

        private void postCarResult(final CarResponse res) {
            if (Thread.interrupted()) {
                return;
            }
            activity.runOnUiThread(() -> onCarInfoReceived(res));
        }

        private void showCarError() {
            presenter.notifyShowProgressDialogConnecting(false, false);
            final MessageDialog md = new MessageDialog(activity, getString(R.string.error),
                    getString(R.string.choosing_car_error));
            md.setPositiveButton(R.string.OK, (dialog, which) -> {

            });
            md.show();
        }
        public void run() {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final Future<?> future = executorService.submit(
                    new CarRequest(Integer.toString(licenseId),
                            plateNumber,
                            this::postCarResult));
            try {
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                future.cancel(true);
                activity.runOnUiThread(this::showCarError);
            }
            executorService.shutdownNow();
        }
    }

    /**
     * The licence is read from preferences when the thread is created, so it is the value saved by
     * the car-selection dialog.
     */
    private void setCar(String plateNumber) {
        String TAG = "setCar plateNumber: " + plateNumber;
        final Thread carThread = new Thread(new ChooseCarRunnable(AppPreferences.getLicence(), plateNumber));
        carThread.start();
    }

    /**
     * Locks the orientation while the dialog is open and unlocks it on dismissal. The progress
     * dialog appears only after a taxi is picked.
     */
    private void showTaxiSelection(String plateNumber, DriverDetailsResponse res) {
        ActivityHelper.setOrientationLock(activity, true);
        final SelectTaxiDialog dialog = new SelectTaxiDialog(activity);
        dialog.setTaxis(res.getTaxis());
        dialog.setListener(new SelectTaxiDialog.TaxiSelectListener() {
            @Override
            public void onTaxiSelected(TaxiInfo taxi) {
                // Select a taxi.
                presenter.notifyShowProgressDialogConnecting(true, false);
                final Thread taxiThread = new Thread(new SelectTaxiRunnable(plateNumber, taxi.getId()));
                taxiThread.start();
            }
        });
        dialog.setOnDismissListener(dialog1 -> onLoginDialogDismissed(dialog1));
        dialog.show();
    }

    private void onLoginDialogDismissed(DialogInterface dialog) {
        ActivityHelper.setOrientationLock(activity, false);
    }

    /**
     * Fetches terminal settings for the licence and stores the addresses that are not empty along
     * with the name tables. Startup then continues whatever the outcome of the fetch.
     */
    private class LoadSettingsRunnable implements Runnable {
        private final int licenseId;
        private final String plateNumber;

        public LoadSettingsRunnable(int licenseId, String plateNumber) {
            this.licenseId = licenseId;
            this.plateNumber = plateNumber;
        }

        @Override
        public void run() {
            String TAG = "LoadTerminalSettingsRunnable:run() license: " + licenseId +
                    " plateNumber: " + plateNumber;
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final Future<?> future = executorService.submit(new SettingsFetcher(Integer.toString(licenseId),
                    new SettingsFetcher.SettingsCallback() {
                        @Override
                        public void onSettingsLoaded(final TerminalSettings terminalSettings) {
                            // Don't update the UI if the request was cancelled
                            if (Thread.interrupted()) {
                                return;
                            }
                            activity.runOnUiThread(() -> {
                                if(terminalSettings != null) {
                                    // Host and port are saved only as a pair, so an empty value in
                                    // either keeps the old server address. Each of the other
                                    // addresses is likewise kept unless the new one is non-empty.
                                    if (!terminalSettings.serverHost.equals("") &&
                                            !terminalSettings.serverPort.equals("")) {
                                        AppPreferences.setServerAddress(terminalSettings.serverHost,
                                                terminalSettings.serverPort);
                                    }
                                    if (!terminalSettings.backupServerAddress.equals("")) {
                                        AppPreferences.setBackupServerAddress(
                                                terminalSettings.backupServerAddress);
                                    }
                                    if (!terminalSettings.webConfigAddress.equals("")) {
                                        AppPreferences.setWebConfigAddress(
                                                terminalSettings.webConfigAddress);
                                    }
                                    if (!terminalSettings.wsAddress.equals("")) {
                                        AppPreferences.setWsAddress(
                                                terminalSettings.wsAddress);
                                    }
                                    // The name tables and configuration are written
                                    // unconditionally, each under its own fixed preference key.
                                    AppPreferences.setNames("SharedPreferences_StandIdToName", terminalSettings.standNames);
                                    AppPreferences.setNames("SharedPreferences_AreaIdToName", terminalSettings.areaNames);
                                    AppPreferences.setNames("SharedPreferences_ConfigurationBundle", terminalSettings.configuration);
                                    AppPreferences.setNames("SharedPreferences_MsgTemplates", terminalSettings.templates);
                                }
                            });
                        }
                    }));

            try {
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                future.cancel(true);
                // errors are silently ignored
            } finally {
                // The finally block runs after success, timeout and error alike, so a failed load
                // still proceeds with the previously stored settings.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ConnectivityChecks.checkPrerequisites(activity)) {
                            // With the car-select option on, the plate is registered first;
                            // otherwise the main service starts directly.
                            if (AppPreferences.isShowCarSelectOptionInLoginDialog()) {
                                setCar(plateNumber);
                            } else {
                                startMainService();
                            }
                        }
                    }
                });
            }
            executorService.shutdownNow();
        }
    }

    /**
     * plateNumber is null on the automatic path from continueStartup, and it is only used if car
     * selection is enabled.
     */
    private void loadTerminalSettings(String plateNumber) {
        String TAG = "loadTerminalSettings plateNumber:" + plateNumber;
        presenter.notifyShowProgressDialogConnecting(true, false);
        final Thread settingsThread = new Thread(new LoadSettingsRunnable(
                AppPreferences.getLicence(),
                plateNumber));
        settingsThread.start();
    }

    /**
     * Prefills the saved credentials, which are empty strings if remember was last unchecked.
     */
    private void showLoginDialog() {
        final DriverLoginDialog dialog = new DriverLoginDialog(activity, AppPreferences.getDriverLogin(),
                AppPreferences.getDriverPassword(), (login, password, rememberLogin) -> {
            loginDriver(login, password, rememberLogin);
        });
        dialog.show();
    }

    private void showCarSelection() {
        final LoginDialog dialog = new LoginDialog(activity, AppPreferences.getLicence(),
                new LoginDialog.LoginListener() {
            @Override
            public void onLoginSubmitted(int licenseId, int pin, String plateNumber) {
                // A licence of 0 or less keeps the stored licence, while the PIN is overwritten
                // every time.
                if (licenseId > 0) {
                    AppPreferences.setLicence(licenseId);
                }
                AppPreferences.setPin(pin);
                loadTerminalSettings(plateNumber);
            }
        });
        dialog.show();
    }

    /**
     * Turns dispatch, sound and vibration on and records the connection time before choosing a
     * path. A stored ws address leads to driver login. Otherwise the login-dialog preference
     * chooses between the car-selection dialog and an automatic settings load, and the automatic
     * load starts only if the connectivity prerequisites pass.
     */
    private void continueStartup() {
        TaxiState.instance.setDispatchAllowed(true);
        TaxiState.instance.setSoundOn(true);
        TaxiState.instance.setVibrateOn(true);
        AppPreferences.setLastConnectionDate(new Date());

        if (!AppPreferences.getWsAddress().isEmpty()) {
            if(ConnectivityChecks.checkPrerequisites(activity)) {
                // Login as driver
                showLoginDialog();
            }
        } else {
            if (!AppPreferences.isShowLoginDialog()) {
                if (ConnectivityChecks.checkPrerequisites(getActivity())) {
                    loadTerminalSettings(null);
                }
            } else {
                showCarSelection();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any view exists; onCreateView later uses it for the display density and the
        // settings callback.
        activity = getActivity();

        presenter = new TerminalBroadcaster(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);

        View helpButton = view.findViewById(R.id.fragment_start_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData( Uri.parse( "http://service.taxi-terminal.example/instrukcja_terminal" ) );
                startActivity( intent );
            }
        });

        // hide help button if phone not in Poland
        String countryCode = java.util.Locale.getDefault().getISO3Country();

        if (!countryCode.equals("POL")) {
            helpButton.setVisibility(View.GONE);
        }


        View settingsButton = view.findViewById(R.id.fragment_start_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((TerminalCallbacks) activity).openSettings();
            }
        });

        View statsButton = view.findViewById(R.id.fragment_start_statistics);
        // Statistics appear only when the login dialog is off and statistics are enabled. In every
        // other case the button is hidden and gets no listener.
        if (AppPreferences.isShowLoginDialog()) {
            statsButton.setVisibility(View.GONE);
        }else {
            if (!AppPreferences.isShowStatistics()) {
                statsButton.setVisibility(View.GONE);
            }else {
                statsButton.setVisibility(View.VISIBLE);
                statsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        StatisticsDialog dialog = new StatisticsDialog(getActivity());
                        dialog.show();
                    }
                });
            }
        }

        View connectButton = view.findViewById(R.id.fragment_start_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                requestPermissions();
            }
        });

        View closeButton = view.findViewById(R.id.fragment_start_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                MessageDialog md = new MessageDialog(getActivity(),
                    getString(R.string.closing_application),
                    getString(R.string.sure_to_close_application), R.color.r);
                md.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        presenter.notifyCloseApplicationIfAllowed();
                    }
                });
                md.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {   }
                });
                md.show();
            }
        });

        CheckBox basicMode = (CheckBox)view.findViewById(R.id.fragment_start_basic_version_checkbox);
        // The checkbox starts from TaxiState tracking. A change is only broadcast through the
        // presenter; it is not written to TaxiState here.
        basicMode.setChecked(TaxiState.instance.isTracking());

        // Adds 20 dp of left padding, rounded to whole pixels. At density 2.0 that is (int)(40.0 +
        // 0.5) = 40 px, and at 2.625 it is (int)(52.5 + 0.5) = 53 px.
        float density = activity.getResources().getDisplayMetrics().density;
        basicMode.setPadding(
                basicMode.getPaddingLeft() + (int)((20.0f * density) + 0.5f),
                basicMode.getPaddingTop(),
                basicMode.getPaddingRight(),
                basicMode.getPaddingBottom());
        basicMode.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.notifyBasicVersionEnabledChange(isChecked);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
