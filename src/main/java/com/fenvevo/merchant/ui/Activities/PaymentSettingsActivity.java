package com.fenvevo.merchant.ui.Activities;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.FirmwareDownloadController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The merchant's payment settings: the checkout preferences of the account, the selected one
 * checked. Where the merchant may change them (isPaymentSettingAllowed), the one checked is stored
 * on the back end, which makes its reader the selected one. A PIN+ reader is then set up: by cable
 * when one is on the audio jack, else picked from what a Bluetooth Smart scan finds; a newer
 * firmware the back end names is loaded into it before the settings close. So is the newer firmware
 * of a chip and signature reader on the audio jack. From Android 12 on, a Bluetooth Smart scan asks for the
 * permissions to find and connect nearby devices first.
 */
public class PaymentSettingsActivity extends Activity implements EventDispatcher.kcEventListener {

    private static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final String mEventListenerKey = UUID.randomUUID().toString();

    private UserModel mUserModel;
    private ReaderLibManager mReaderLibManager;
    private PinPlusSetupController mPinPlusSetupController;
    private PinPlusFirmwareUpdateController mPinPlusFirmwareUpdateController;
    private LinearLayout mLayout;
    private RadioGroup mPreferences;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserModel = CoreState.Instance().get(UserModel.class);
        mReaderLibManager = CoreState.Instance().get(ReaderLibManager.class);
        // The headset plug tells a reader on the audio jack from a Bluetooth one.
        mReaderLibManager.installHotPlugListener();
        mPreferences = new RadioGroup(this);
        final View.OnClickListener onPreferenceClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click, not a change of the check: the reader of a failed setup can be tried again.
                selectCheckoutPreference(view.getId());
            }
        };
        for (CheckoutPreference checkoutPreference : mUserModel.getCheckoutPreferences()) {
            final RadioButton button = new RadioButton(this);
            button.setId(checkoutPreference.getId());
            button.setText(checkoutPreference.getTitle());
            button.setEnabled(mUserModel.isPaymentSettingAllowed());
            button.setOnClickListener(onPreferenceClicked);
            mPreferences.addView(button);
        }
        mPreferences.check(mUserModel.getSelectedCheckoutPreferenceId());
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mPreferences);
        mStatus = new TextView(this);
        mLayout.addView(mStatus);
        setContentView(mLayout);
        CoreState.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        CoreState.getBus().unregister(this);
        unRegisterListeners();
        if (mPinPlusSetupController != null) {
            mPinPlusSetupController.destroy();
        }
        super.onDestroy();
    }

    private void selectCheckoutPreference(int checkoutPreferenceId) {
        mUserModel.sendUserSettingsUpdate(new rpcActionUpdateSettings(Collections.<String, Object>singletonMap("checkout_preference_id", checkoutPreferenceId)),
                new RpcEventProgressHelper.RpcEventHandler() {
                    @Override
                    public void onRpcEvent(rpcEvent event) {
                        // UserModel has taken the reply's details by now, and with them the
                        // selected reader.
                        if (event.isError()) {
                            mPreferences.clearCheck();
                        } else if (CoreState.isPinPlusSelected()) {
                            setUpPinPlus(CoreState.getReaderType());
                        } else if (CoreState.isChipSigReaderSelected() && mReaderLibManager.isDevicePluggedIn()) {
                            registerListeners();
                            mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);
                        } else {
                            finish();
                        }
                    }
                });
    }

    private void setUpPinPlus(ReaderType readerType) {
        final ConnectionMode connectionMode = readerType == ReaderType.PINPLUS_GMX && mReaderLibManager.isDevicePluggedIn()
                ? ConnectionMode.CABLE : ConnectionMode.BLUETOOTH_SMART;
        if (connectionMode == ConnectionMode.BLUETOOTH_SMART && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.sumup_bluetooth_permission), 126, BLUETOOTH_PERMISSIONS);
            return;
        }
        mStatus.setText(null);
        // the last scan's readers (the views after the preferences and the status)
        mLayout.removeViews(2, mLayout.getChildCount() - 2);
        mPinPlusSetupController = CoreState.Instance().get(PinPlusSetupController.class);
        mPinPlusSetupController.setReaderType(readerType);
        mPinPlusSetupController.setConnectionMode(connectionMode);
        mPinPlusSetupController.setPinPlusBTSmartDiscoveryController(new PinPlusBTSmartDiscoveryController());
        mPinPlusSetupController.startDeviceScan(readerType, connectionMode, false);
    }

    /**
     * Granted, the setup goes on; refused, it says so and nothing is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS)) {
            setUpPinPlus(CoreState.getReaderType());
        } else {
            mStatus.setText(R.string.sumup_bluetooth_permission);
            mPreferences.clearCheck();
        }
    }

    /**
     * Each reader the Bluetooth Smart scan finds gets a button; pressing it ends the scan and
     * connects that reader.
     */
    @Subscribe
    public void onPinPlusFound(final ScannedPinPlusBluetoothDevice device) {
        final Button button = new Button(this);
        button.setText(device.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPinPlusSetupController.abortBtScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
                    @Override
                    public void onScanAborted() {
                        mPinPlusSetupController.onBtSmartDeviceSelected(device);
                    }
                });
            }
        });
        mLayout.addView(button);
    }

    @Subscribe
    public void onPinPlusConnectionRetry(PinPlusConnectionRetryEvent event) {
        mStatus.setText(R.string.sumup_reader_setup_retry);
    }

    /**
     * The reader is connected: its connection mode is kept for later detections, and the back end
     * is asked for a newer firmware.
     */
    @Subscribe
    public void onPinPlusConnectionResult(PinPlusConnectionResultEvent event) {
        if (!event.getResult().isSuccess()) {
            Log.e("PIN+ setup failed: " + event.getResult());
            mStatus.setText(R.string.sumup_reader_setup_failed);
            mPreferences.clearCheck();
            return;
        }
        if (mPinPlusSetupController.getReaderType() == ReaderType.PINPLUS_GMX) {
            CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(mPinPlusSetupController.getConnectionMode());
        }
        mPinPlusFirmwareUpdateController = CoreState.Instance().get(PinPlusFirmwareUpdateController.class);
        mPinPlusFirmwareUpdateController.checkForFirmwareUpdate(new PinPlusFirmwareUpdateController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo info) {
                mPinPlusFirmwareUpdateController.startFirmwareDownload(new PinPlusFirmwareUpdateController.OnFirmwareDownloadResult() {
                    @Override
                    public void onFirmwareDownloadFailed() {
                        // The reader keeps working with the firmware it has.
                        finish();
                    }

                    @Override
                    public void onFirmwareDownloadSucceeded() {
                        mPinPlusFirmwareUpdateController.startFirmwareUpload();
                    }
                });
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                finish();
            }
        }, event.getCardReaderDeviceInfo());
    }

    /**
     * The chip and signature reader: found, it gets the newer firmware the back end names; the settings close when
     * there is none, when its last byte is in or the update stopped (0 of 0), or when the reader fails.
     */
    @Override
    public void onEvent(kcEvent event) {
        if (event instanceof CardReaderReadyEvent) {
            updateChipSigReaderFirmware();
        } else if (!(event instanceof FirmwareInfoReceivedEvent)
                || ((FirmwareInfoReceivedEvent) event).getBytesSent() == ((FirmwareInfoReceivedEvent) event).getTotalBytes()) {
            finish();
        }
    }

    private void updateChipSigReaderFirmware() {
        final FirmwareDownloadController firmwareDownloadController = new FirmwareDownloadController();
        firmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo info) {
                firmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
                    @Override
                    public void onFirmwareDownloadFailed() {
                        finish();
                    }

                    @Override
                    public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytesList) {
                        try {
                            if (!CoreState.Instance().get(DatecsFirmwareUpdateController.class)
                                    .startFirmwareUpdate(new ByteArrayInputStream(firmwareBytesList.get(0).getFirmware()))) {
                                finish();
                            }
                        } catch (IOException e) {
                            Log.e("Chip and signature reader firmware not read", e);
                            finish();
                        }
                    }
                }, info.getFirmwareFiles());
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                finish();
            }
        }, mReaderLibManager.getDevice().getDeviceInfo());
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, FirmwareInfoReceivedEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
    }

    @Subscribe
    public void onPinPlusFirmwareUpdateResult(PinPlusFirmwareUpdateResultEvent event) {
        if (!event.getResult().isSuccess()) {
            Log.e("PIN+ firmware update failed: " + event.getResult());
        }
        finish();
    }
}
