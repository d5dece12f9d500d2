/*
 * Connects the app to the card-reader library. It detects and attaches a reader and starts it with
 * a listener that turns each device callback into an event posted to the main thread through the
 * inherited dispatcher. It also forwards commands such as protected mode, raw messages,
 * wait-for-card and card reads to whichever concrete device class is attached. The attached device
 * itself lives in the CardReaderManager singleton, while this class keeps the detection, plug and
 * shutdown flags that forgetDevice resets. Detection runs from detectCardReader to a library
 * attach, then to mDeviceAttachedListener, then to device.start or onReady, and finally to a
 * CardReaderReadyEvent. For cable readers, installHotPlugListener tracks the audio jack, adjusts
 * the volume and starts detection on plug-in.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.EchoResultEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.CardReaderManager.OnDeviceAttachedListener;
import com.fenvevo.readerlib.CardReaderManager.OnTrrsStateChangeListener;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.CardReaderDevice.CardInfo;
import com.fenvevo.readerlib.Devices.CardReaderDevice.OnCardReaderListener;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.fenvevo.readerlib.Devices.CardReaderDevice.DeviceType.TYPE_UNKOWN;
import static com.fenvevo.readerlib.model.ConnectionMode.BLUETOOTH_SMART;
import static com.fenvevo.readerlib.model.ConnectionMode.CABLE;
import static com.fenvevo.readerlib.pinplus.util.Utils.merge;
import static java.util.Collections.singletonList;

public class ReaderLibManager extends EventDispatcher<kcEvent> {

  /**
   * Base64 command strings passed unchanged to processMessages by powerOffPinPlusDevice and
   * showDefaultMessageOnPinPlusDevice; both pair their command with the same timeout constant
   * below.
   */
  private static final String PINPLUS_DEVICE_POWER_OFF_COMMAND = "AAIBAQ4=";
  private static final String PINPLUS_SHOW_DEFAULT_MESSAGE = "ABUBAQsAAAABAAtTdW1VcCBQSU4rAP8A";
  /**
   * 5 * 1000 = 5000 ms, sent as the per-command timeout for PIN+ devices.
   */
  private static final int PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS = 5 * 1000;

  /**
   * Created lazily by getInstance and cleared by destroy.
   */
  private static ReaderLibManager sInstance;

  protected AudioVolumeManager mAudioManager;
  /**
   * Set when detectCardReader starts an attach and cleared by onReady, a null attach or
   * forgetDevice; while it is true, further detectCardReader calls return at once.
   */
  private boolean mDeviceDetectionInProgress;
  /**
   * Last jack state seen by onPlugStateChanged; cable detection of readers other than PINPLUS_AIR
   * is skipped while this is false.
   */
  private boolean mIsDevicePluggedIn;
  /**
   * Listener given to device.start; reused when a re-attached device is already ready, and dropped
   * by forgetDevice.
   */
  private OnCardReaderListener mDeviceListener;
  /**
   * Filled in onReady and left in place by forgetDevice, so it can describe a reader that is no
   * longer attached.
   */
  private CardReaderDeviceInfo mCurrentDeviceInfo;
  /**
   * Set by powerOffPinPlusDevice so that the next processed-message callback forgets the device.
   */
  private boolean mWasShutDownCommandSend;
  /**
   * Null selects leaveProtectedModeUnencrypted; otherwise this string is passed to
   * leaveProtectedMode.
   */
  private String mLeaveProtectedModeCommand;
  private final OnDeviceAttachedListener mDeviceAttachedListener =
      new OnDeviceAttachedListener() {
        @Override
        public void onDeviceAttached(final CardReaderDevice device) {
          Log.d("onDeviceAttached() " + device);

          // A null device means the library found no reader, so detection state is reset before
          // the not-found event goes out.
          if (device == null) {
            //Disconnect/Stop/Forget old device, stop trying to connect;
            forgetDevice();
            sendEventOnMainThread(new CardReaderNotFoundEvent());
            return;
          }

          // An already-ready device with a live listener skips a restart and is reported ready
          // directly; any other case gets a fresh listener and device.start, which later leads to
          // onReady.
          if (isReadyToTransmit() && mDeviceListener != null) {
            mDeviceListener.onReady(device);
            mDeviceDetectionInProgress = false;
          } else {
            mDeviceListener = createCardReaderListener();
            device.start(mDeviceListener);
          }
        }
      };

  protected ReaderLibManager(Context context) {
    CoreState.Instance().inject(this);
    mAudioManager = new AudioVolumeManager(context);
    CardReaderManager.Init(context, CoreState.getBus());
    // Every attach the library reports, including a null one, comes back through this listener.
    CardReaderManager.getInstance().setOnDeviceAttachedListener(mDeviceAttachedListener);
  }

  /**
   * Each callback wraps its data in an event and posts it with sendEventOnMainThread, so receivers
   * run on the main thread whatever thread the library calls from.
   */
  private OnCardReaderListener createCardReaderListener() {
    return new OnCardReaderListener() {
      @Override
      public void onCardStatusResult(CardReaderDevice device, ReaderResponse response) {
        sendEventOnMainThread(new CardStatusResultEvent(response));
      }

      @Override
      public void onDeviceInfoError(PinPlusParseErrorException e, ConnectionMode connectionMode) {

        JSONObject errorDetails = new JSONObject();

        // JSONException is swallowed so that a failure to build the log entry never reaches the
        // reader flow.
        try {
          errorDetails.put("identifier", "device_info_error");
          errorDetails.put("message", e.getMessage());
          if (e.getData() != null) {
            // Raw reader bytes are added only when the exception carries them.
            errorDetails.put("reader_response", HexUtils.bsToString(e.getData()));
          }
          errorDetails.put("transport", connectionMode);
          LogUtils.sendLogToBackend(errorDetails);
        } catch (JSONException ignored) {
        }
      }

      @Override
      public void onDeviceInfoReceived(CardReaderDevice device) {
        Log.d("onDeviceInfoReceived() called: " + device.getDeviceInfo());
        sendEventOnMainThread(new PinPlusDeviceInfoEvent());
      }

      @Override
      public void onDisplayTextPleaseWait(CardReaderDevice device) {
        sendEventOnMainThread(new DisplayedTextPleaseWaitResultEvent());
      }

      @Override
      public void onEchoResult(CardReaderDevice device, ReaderResponse response) {
        sendEventOnMainThread(new EchoResultEvent(response));
      }

      @Override
      public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response) {
        sendEventOnMainThread(new ProtectedModeEnteredEvent(response));
      }

      @Override
      public void onError(CardReaderDevice device,
                                 List<ReaderResponse> responses,
                                 ReaderError errorCode) {
        Log.d("onError event received. error code: " + errorCode);
        // The first NOT_ALLOWED or INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE on a PIN+ reader
        // triggers one leave-protected-mode attempt instead of an error event. leaveProtectedMode
        // marks the attempt, so a repeat of the error is reported. For these two codes the check
        // throws IllegalStateException if the device is not a ready PIN+ reader.
        if ((errorCode == PinPlusReaderError.NOT_ALLOWED
                  || errorCode == PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE)
                && shouldPinPlusTryToLeaveProtectedMode()) {
          leaveProtectedMode();
        } else {
          // The ready flag tells receivers whether the reader can still take commands after the
          // error.
          sendEventOnMainThread(new CardReaderErrorEvent(errorCode, isReadyToTransmit(), responses));
        }
      }

      @Override
      public void onLoadFileResult(CardReaderDevice device) {
        sendEventOnMainThread(new LoadFileResultEvent());
      }

      @Override
      public void onPrepareFileLoadResult(CardReaderDevice device) {
        sendEventOnMainThread(new PrepareFileLoadResultEvent());
      }

      @Override
      public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> responses) {
        // After a power-off command, the response first stops the device and resets the flags,
        // then still goes out as an event.
        if (mWasShutDownCommandSend) {
          forgetDevice();
        }

        sendEventOnMainThread(new CardReaderResponseEvent(responses));
      }

      @Override
      public void onReadComplete(CardReaderDevice device, CardInfo cardInfo) {
        sendEventOnMainThread(new CardDetailsReceivedEvent(cardInfo));
      }

      @Override
      public void onReady(CardReaderDevice device) {
        Log.d("Reader type: " + device.getDeviceId().getType());
        // An unknown type throws before any state changes, so no ready event is sent and the
        // detection flag stays set.
        if (device.getDeviceId().getType() == TYPE_UNKOWN) {
          throw new IllegalStateException("Unknown device type");
        }
        mDeviceDetectionInProgress = false;
        mCurrentDeviceInfo = device.getDeviceInfo();
        sendEventOnMainThread(new CardReaderReadyEvent(device));
      }

      @Override
      public void onSetComParams(CardReaderDevice device) {
        sendEventOnMainThread(new SetCommParamsResultEvent());
      }

      @Override
      public void onUpdateFirmwareInfo(CardReaderDevice device,
                                              UpdateDatecsFirmwareInfo updateFirmwareInfo) {
        // Progress is reported as bytes sent out of total bytes.
        sendEventOnMainThread(new FirmwareInfoReceivedEvent(updateFirmwareInfo.getBytesSent(),
                                                       updateFirmwareInfo.getTotalBytes()));
      }

      @Override
      public void onWaitingForCardResultDatecs(CardReaderDevice device,
                                                      Integer processingResult) {
        Log.d("onWaitingForCardResultDatecs() called: mProcessingResult: " + processingResult);
        sendEventOnMainThread(new WaitForCardResultEvent(processingResult));
      }

      @Override
      public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response) {
        Log.d("onWaitingForCardResultPinPlus() called: " + response.getBase64String());
        sendEventOnMainThread(new WaitForCardResultEvent(response));
      }

      @Override
      public void onStarted(CardReaderDevice device) {}

      @Override
      public void onStopped(CardReaderDevice device) {}
    };
  }

  /**
   * Stops any device and drops the singleton before destroying the library manager; the next
   * getInstance builds a fresh instance and re-initialises the library.
   */
  public static void destroy() {
    if (sInstance != null) {
      sInstance.forgetDevice();
      sInstance = null;
    }
    CardReaderManager.destroy();
  }

  /**
   * @deprecated Better not to use getInstance, but inject in ctor
   * @param context Any context
   * @return The singleton instance of ReaderLibManager.
   */
  @Deprecated
  public static ReaderLibManager getInstance(Context context) {
    if (sInstance != null) {
      return sInstance;
    }
    sInstance = new ReaderLibManager(context);
    return sInstance;
  }

  private boolean hasAudioPermission() {
    // Checked against the CoreState context, not the one given to the constructor.
    int res = ContextCompat.checkSelfPermission(CoreState.Instance().getContext(), Manifest.permission.RECORD_AUDIO);
    return res == PackageManager.PERMISSION_GRANTED;
  }

  private void leaveProtectedMode() {
    if (!isReadyToTransmit()) {
      throw new IllegalStateException("Device not ready");
    }
    if (!(getDevice() instanceof PinPlusReaderDevice)) {
      throw new IllegalStateException("Not a PIN+ based reader");
    }

    final PinPlusReaderDevice device = (PinPlusReaderDevice) getDevice();
    // The attempt is marked before the command is sent, so onError will not try to leave protected
    // mode a second time.
    device.setHasTriedToLeaveProtected(true);


    if (mLeaveProtectedModeCommand == null) {
      device.leaveProtectedModeUnencrypted();
    } else {
      device.leaveProtectedMode(mLeaveProtectedModeCommand);
    }
  }

  private void onPlugStateChanged(boolean isPlugged) {
    // Repeated reports of the same state are ignored, and the new state is stored before the early
    // returns, so the flag follows the jack even when Bluetooth is selected or audio permission is
    // missing.
    if (mIsDevicePluggedIn == isPlugged) {
      return;
    }
    mIsDevicePluggedIn = isPlugged;

    if (CoreState.getReaderType() == null) {
      Log.i("Reader type is null");
      return;
    }

    // Do not touch audio SystemSettings if a Bluetooth Reader is selected
    if (CoreState.isBluetoothReaderSelected()) {
      return;
    }

    if (!hasAudioPermission()) {
      return;
    }

    // Any current device is stopped on both plug-in and unplug.
    forgetDevice();

    if (isPlugged) {
      try {
        setMaxVolume();

        // Detection starts only if the volume really reached its maximum after the request.
        boolean isMax = isMaxVolume();
        if (isMax) {
          detectCardReader(CoreState.Instance().getReaderType(), CABLE);
        }
      }
      catch (SecurityException e) {
        Log.e("Error setting volume " + e.getMessage());
      }
    } else {
      resetVolume();
    }
    // Unlike the device callbacks, this event goes through sendEvent, not sendEventOnMainThread.
    sendEvent(new CardReaderHotPluggedEvent(isPlugged));
  }

  private void sendOnDeviceAttachedEvent(final CardReaderDevice device) {
    // Delivers the attach callback asynchronously through the dispatcher's handler
    getHandler().post(new Thread(new Runnable() {
      @Override
      public void run() {
        mDeviceAttachedListener.onDeviceAttached(device);
      }
    }));
  }

  private void setPinPlusGmxBtReaderParameters(
      ReaderParameters.Builder builder) {
    // Bluetooth PIN+ GMX settings all come from user preferences: the saved address and three
    // reader-variant flags.
    builder.setAddress(CoreState.Instance()
                   .getUserPreferences()
                   .getPinPlusGmxBtSmartAddress());
    builder.setIsWubleReader(CoreState.Instance()
                   .getUserPreferences()
                   .getPinPlusIsWubleReader());
    builder.setIsPinCSR(CoreState.Instance()
                   .getUserPreferences()
                   .getPinPlusIsPinCSRReader());
    builder.setIsPinLite(CoreState.Instance()
                   .getUserPreferences()
                   .getPinPlusIsPinLiteReader());
  }

  private void setPinPlusGmxCableReaderParameters(
      ReaderParameters.Builder builder) {
    // The volume is raised before waking the audio link; Manchester tuning is applied only when
    // that mode is enabled in preferences.
    if (!isMaxVolume()) {
      setMaxVolume();
    }
    wakePinPlusAudio();

    final boolean usesManchesterLib = CoreState.Instance()
        .getUserPreferences()
        .getPinPlusUsesManchesterLib();
    builder.setUseManchester(usesManchesterLib);
    if (usesManchesterLib) {
      ManchesterPreferences preferences =
          CoreState.Instance().getUserPreferences().getManchesterPreferences();
      builder.setTxSampleRateDivider(preferences.getTxDivider());
      builder.setUseVoiceRecognitionMode(preferences.isUseVoiceRec());
    }
  }

  private boolean shouldPinPlusTryToLeaveProtectedMode() {
    if (!isReadyToTransmit()) {
      throw new IllegalStateException("Device not ready");
    }
    if (!(getDevice() instanceof PinPlusReaderDevice)) {
      throw new IllegalStateException("Not a PIN+ based reader");
    }

    // Returns true until leaveProtectedMode has marked the device; it throws like
    // leaveProtectedMode does when the device is not ready or not PIN+.
    return !((PinPlusReaderDevice) getDevice()).hasTriedToLeaveProtectedMode();
  }

  private void stopDevice() {
    CardReaderManager.getInstance().stopDevice();
  }

  public void cleanAndWakePinPlusDevice() {
    // Listeners are cleared and the device forgotten before the wake, because the wake may start a
    // new detection.
    clearListeners();
    forgetDevice();
    wakePinPlusDevice();
  }

  public void clearHotPlugListener() {
    CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
  }

  /**
   * Synchronized so that two callers cannot both pass the in-progress check and start two
   * attaches.
   */
  public synchronized void detectCardReader(ReaderType readerType,
                                            ConnectionMode transport) {
    Log.d("detectCardReader() " + readerType + " / " + transport);

    if (readerType == null) {
      throw new IllegalStateException("Reader type is null");
    }

    if (mDeviceDetectionInProgress) {
      return;
    }

    // A ready device is replayed through the attach listener; a device that exists but is not
    // ready is stopped, and detection goes on.
    if (getDevice() != null) {
      if (isReadyToTransmit()) {
        sendOnDeviceAttachedEvent(getDevice());
        return;
      }

      Log.e("Device found, but not ready to transmit. Cleaning up");
      stopDevice();
    }

    // Cable detection needs the jack plugged in, except for PINPLUS_AIR.
    if (transport == CABLE && readerType != ReaderType.PINPLUS_AIR) {
      if (!mIsDevicePluggedIn) {
        return;
      }
    }

    // Set before the attach starts; onReady, a null attach or forgetDevice clears it.
    mDeviceDetectionInProgress = true;

    // CHIPSIG readers use the Datecs attach, which takes none of the parameters built below.
    if (readerType == ReaderType.CHIPSIG) {
      CardReaderManager.getInstance()
          .attachDatecsDevice();
      return;
    }

    ReaderParameters.Builder params = new ReaderParameters
        .Builder()
        .setConnectionMode(transport)
        .setReaderType(readerType);

    params.setBluetoothName(CoreState.Instance()
                                .getUserPreferences()
                                .getPinPlusBluetoothDeviceName(readerType));

    // GMX readers get cable or Bluetooth settings; other PIN+ types get only the PIN+ Air address,
    // and only over BLUETOOTH_SMART.
    if (readerType == ReaderType.PINPLUS_GMX) {
      if (transport == CABLE) {
        setPinPlusGmxCableReaderParameters(params);
      } else {
        setPinPlusGmxBtReaderParameters(params);
      }
    } else if (transport == BLUETOOTH_SMART) {
      params.setAddress(CoreState.Instance()
                                   .getUserPreferences()
                                   .getPinPlusAirBtSmartAddress());
    }

    CardReaderManager.getInstance().attachPinPlusDevice(params.create());
  }

  public boolean enterProtectedMode() throws UnsupportedReaderOperationException {

    // Returns false without a ready device; a ready device of an unsupported class throws instead.
    if (isReadyToTransmit()) {
      if (getDevice() instanceof DatecsEmvChipReaderDevice) {
        return ((DatecsEmvChipReaderDevice) getDevice())
            .enterProtectedMode();

      } else if (getDevice() instanceof PinPlusReaderDevice) {
        return ((PinPlusReaderDevice) getDevice())
            .enterProtectedMode();

      } else {
        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
      }
    }

    return false;
  }

  public void forgetDevice() {
    // mCurrentDeviceInfo is kept, and the hot-plug state is untouched.
    stopDevice();
    mDeviceListener = null;
    mDeviceDetectionInProgress = false;
    mWasShutDownCommandSend = false;
  }

  public CardReaderDeviceInfo getCurrentDeviceInfo() {
    return mCurrentDeviceInfo;
  }

  public CardReaderDevice getDevice() {
    return CardReaderManager.getInstance().getDevice();
  }

  public int getVolumePercent() {
    // Integer percentage rounded down, for example a volume of 7 out of 15 gives 700 / 15 = 46.
    return (mAudioManager.getCurrentVolume() * 100) / mAudioManager.getMaxVolume();
  }

  public void installHotPlugListener() {
    // Keeps any listener already installed, so repeated calls register only once until
    // clearHotPlugListener removes it.
    if (CardReaderManager.getInstance().getOnTrrsStateChangeListener() != null) {
      return;
    }

    OnTrrsStateChangeListener listener;
    listener = new OnTrrsStateChangeListener() {
      @Override
      public void onTrrs_StateChanged(boolean isPlugged) {
        ReaderLibManager.this.onPlugStateChanged(isPlugged);
      }
    };
    CardReaderManager.getInstance().setOnTrrsStateChangeListener(listener);
  }

  public boolean isDetectionInProgress() {
    return mDeviceDetectionInProgress;
  }

  public boolean isDevicePluggedIn() {
    return mIsDevicePluggedIn;
  }

  public boolean isMaxVolume() {
    return mAudioManager.isMaxVolume();
  }

  public boolean isReadyToTransmit() {
    // Each check re-reads the device from CardReaderManager; ready means it exists, reports
    // isReady and is connected.
    if (getDevice() == null) {
      return false;
    }
    if (!getDevice().isReady()) {
      return false;
    }
    if (!getDevice().isConnected()) {
      return false;
    }
    return true;
  }

  public void powerOffPinPlusDevice() {
    // The flag is set before sending, so the response callback forgets the device.
    mWasShutDownCommandSend = true;
    try {
      processMessages(singletonList(PINPLUS_DEVICE_POWER_OFF_COMMAND),
                      singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
    } catch (UnsupportedReaderOperationException e) {
      Log.e("Sending power off command failed.", e);
    }
  }

  public boolean processMessages(List<String> commands, List<Integer> timeouts)
      throws UnsupportedReaderOperationException {

    if (!isReadyToTransmit()) {
      Log.e("Device not ready");
      return false;
    }
    // Datecs chip readers get only the commands, and the timeouts are not used; PIN+ readers get
    // the commands merged with their timeouts.
    if (getDevice() instanceof DatecsEmvChipReaderDevice) {
      return ((DatecsEmvChipReaderDevice) getDevice()).processMessage(commands);
    } else if (getDevice() instanceof PinPlusReaderDevice) {
      return ((PinPlusReaderDevice) getDevice()).processMessages(
          merge(commands, timeouts));
    } else {
      throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
    }
  }

  public boolean readCardInformation() {
    if (!isReadyToTransmit()) {
      return false;
    }
    // Only the Datecs TRRS reader sends an explicit read; any other ready device returns true with
    // no command.
    if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
      return ((DatecsTRRSChipReaderDevice) getDevice()).readCard();
    } else {
      return true;
    }
  }

  public void resetVolume() {
    mAudioManager.restoreVolumeSetting();
  }

  public void setMaxVolume() {
    mAudioManager.setMaxVolume();
  }

  public void setPinPlusLeaveProtectedModeCommand(String leaveProtectedModeCommand) {
    mLeaveProtectedModeCommand = leaveProtectedModeCommand;
  }

  public void showDefaultMessageOnPinPlusDevice() {
    try {
      // Reuses the power-off timeout for this command.
      processMessages(singletonList(PINPLUS_SHOW_DEFAULT_MESSAGE),
                      singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
    } catch (UnsupportedReaderOperationException e) {
      Log.e("Sending command failed.", e);
    }
  }

  public void stopFirmwareUpdate() {
    // Does nothing for devices other than the Datecs TRRS reader.
    if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
      ((DatecsTRRSChipReaderDevice) getDevice()).stopFirmwareUpdate();
    }
  }

  public boolean waitForCard() throws UnsupportedReaderOperationException {
    // True means the wait command was issued; a ready device of an unsupported class throws.
    if (!isReadyToTransmit()) {
      return false;
    }

    if (getDevice() instanceof DatecsEmvChipReaderDevice) {
      ((DatecsEmvChipReaderDevice) getDevice()).waitForCard();
    } else if (getDevice() instanceof PinPlusReaderDevice) {
      ((PinPlusReaderDevice) getDevice()).waitForCard();
    } else {
      throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
    }
    return true;
  }

  public void wakePinPlusAudio() {
    // The audio wake is sent only while the jack is reported as plugged in.
    if (!isDevicePluggedIn()) {
      return;
    }
    PinPlusUtils.wakePinPlusAudio();
  }

  public void wakePinPlusDevice() {
    if (!CoreState.isPinPlusSelected()) {
      return;
    }

    // Cable PIN+ readers are only woken over audio. Bluetooth readers need the wake-up setting, an
    // enabled adapter and a saved device name before detection runs over BLUETOOTH_SMART.
    if (CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == CABLE) {
      wakePinPlusAudio();
      return;
    }

    if (!CoreState.isWakeUpPinPlusBtSmartReader()) {
      return;
    }

    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      return;
    }

    if (CoreState.Instance()
                .getUserPreferences()
                .getPinPlusBluetoothDeviceName(CoreState.getReaderType()) == null) {
      return;
    }

    detectCardReader(CoreState.getReaderType(), BLUETOOTH_SMART);
  }
}
