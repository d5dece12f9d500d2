package com.fenvevo.readerlib.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLibObserver;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * The PIN+ reader. By cable it talks through the audio modem (YouTransactorAndroidLib), over
 * Bluetooth Smart through a GATT characteristic at the stored address; the frames are those of
 * {@link Utils}. It sends one command at a time and waits for its answer, or for the
 * command's timeout, before the next; each answer goes to the listener callback of its command.
 * The checkout's card steps run the commands the server tagged for them (setUnprotectedCommands);
 * the server's protected-mode messages pass through processMessages as they are.
 * All its work runs on the main thread.
 */
public class PinPlusReaderDevice extends CardReaderDevice {

    private static final int CMD_DEVICE_INFO = 0x0101;
    private static final int CMD_SET_COM_PARAMS = 0x0103;
    private static final int CMD_ENTER_PROTECTED_MODE = 0x0104;
    private static final int CMD_LEAVE_PROTECTED_MODE = 0x0105;
    private static final int CMD_PREPARE_FILE_LOAD = 0x0106;
    private static final int CMD_LOAD_FILE = 0x0107;
    /**
     * Sent by the reader on its own; its one data byte is the notification id.
     */
    private static final int CMD_UNSOLICITED_MESSAGE = 0x0180;

    /**
     * The device info answer's data is BER-TLV with these tags.
     */
    private static final int TAG_FIRMWARE_VERSION = 0xC1;
    private static final int TAG_SERIAL_RANDOM_BYTES = 0xC2;
    private static final int TAG_BORN = 0xC3;

    private static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * The SDK names no GATT service for the PIN+, so these are plain UUIDs of the Bluetooth base
     * range: one service whose one characteristic takes the frames as writes and hands the answers
     * on as notifications, switched on through its standard client characteristic configuration.
     */
    public static final UUID BT_SMART_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID BT_SMART_FRAMES = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A write carries at most 20 bytes (the default ATT MTU less its header): a longer frame goes
     * in pieces, each once the one before is written.
     */
    private static final int BT_SMART_PIECE_LENGTH = 20;

    private enum Kind {
        DEVICE_INFO,
        SET_COM_PARAMS,
        ENTER_PROTECTED_MODE,
        LEAVE_PROTECTED_MODE,
        PREPARE_FILE_LOAD,
        LOAD_FILE,
        CARD_STATUS,
        WAIT_FOR_CARD,
        DISPLAY_TEXT_INSERT_CARD,
        DISPLAY_TEXT_PLEASE_WAIT,
        PROCESS_MESSAGE
    }

    private final ReaderParameters mReaderParameters;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<PendingCommand> mQueue = new LinkedList<>();
    private final List<ReaderResponse> mProcessedResponses = new ArrayList<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private PendingCommand mCurrent;
    private PendingCommand mCommandToRetry;
    private List<UnprotectedCommand> mUnprotectedCommands = Collections.emptyList();
    private boolean mHasTriedToLeaveProtectedMode;
    private boolean mConnected;
    private YouTransactorAndroidLib mAudioLib;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mFrames;
    private int mWriteOffset;
    private PinPlusDeviceInfo mPinPlusDeviceInfo;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            failCurrent(PinPlusReaderError.NO_RESPONSE);
        }
    };

    private final YouTransactorAndroidLibObserver mAudioObserver = new YouTransactorAndroidLibObserver() {
        @Override
        public void onLibReady() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLinkReady();
                }
            });
        }

        @Override
        public void onReceive(final byte[] buffer) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onBytesReceived(buffer);
                }
            });
        }

        @Override
        public void onMessageSent(String message) {
            // The answer's timeout already runs from the send
        }

        @Override
        public void onError(final Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("Audio link error: ", e);
                    if (mCurrent != null) {
                        failCurrent(PinPlusReaderError.COMMUNICATION_ERROR);
                    }
                }
            });
        }
    };

    /**
     * Called on a Bluetooth thread: the work goes to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mGatt == null) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED
                            || !mGatt.discoverServices()) {
                        onBtSmartLinkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    enableNotifications();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onLinkReady();
                    } else {
                        onBtSmartLinkLost();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPieceWritten(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] bytes = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mGatt != null) {
                        onBytesReceived(bytes);
                    }
                }
            });
        }
    };

    public PinPlusReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId, ReaderParameters readerParameters) {
        super(cardReaderManager, deviceId);
        mReaderParameters = readerParameters;
    }

    /**
     * Opens the link. Once it is up, CardReaderManager gets the device; without a link it gets
     * null. Over Bluetooth Smart the link is up once the reader's frames service is found and
     * its notifications are on.
     */
    public void attachDevice() {
        Log.d("attachDevice() " + mReaderParameters);
        if (getConnectionMode() != ConnectionMode.CABLE) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && mReaderParameters.getAddress() != null) {
                mGatt = adapter.getRemoteDevice(mReaderParameters.getAddress()).connectGatt(getContext(), false, mGattCallback);
            }
            if (mGatt == null) {
                Log.e("No Bluetooth Smart link to the PIN+ at " + mReaderParameters.getAddress());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCardReaderManager.deviceAttached(null);
                    }
                });
            }
            return;
        }
        // init first: a second init drops the observers subscribed before it
        mAudioLib = YouTransactorAndroidLib.getInstance(getContext());
        mAudioLib.subscribe(mAudioObserver);
    }

    /**
     * Answer through onCardStatusResult.
     */
    public void cardStatus() {
        sendUnprotectedCommand(UnprotectedCommand.Type.CardStatus, Kind.CARD_STATUS, null);
    }

    /**
     * Answer through onDeviceInfoReceived, then getDeviceInfo and getPinPlusDeviceInfo hold it.
     */
    public void deviceInfo() {
        send(new PendingCommand(Kind.DEVICE_INFO, Utils.buildCommand(CMD_DEVICE_INFO, new byte[0]), DEFAULT_TIMEOUT_MS, null));
    }

    public void displayTextInsertCard(OnReaderResponse onReaderResponse) {
        sendUnprotectedCommand(UnprotectedCommand.Type.DisplayTextInsertCard, Kind.DISPLAY_TEXT_INSERT_CARD, onReaderResponse);
    }

    /**
     * Answer through onDisplayTextPleaseWait.
     */
    public void displayTextPleaseWait() {
        sendUnprotectedCommand(UnprotectedCommand.Type.DisplayTextPleaseWait, Kind.DISPLAY_TEXT_PLEASE_WAIT, null);
    }

    /**
     * Answer through onEnteredProtectedMode; false when the reader is not ready.
     */
    public boolean enterProtectedMode() {
        if (!isReady()) {
            return false;
        }
        send(new PendingCommand(Kind.ENTER_PROTECTED_MODE, Utils.buildCommand(CMD_ENTER_PROTECTED_MODE, new byte[0]), DEFAULT_TIMEOUT_MS, null));
        return true;
    }

    public ConnectionMode getConnectionMode() {
        return mReaderParameters.getConnectionMode();
    }

    /**
     * Null until deviceInfo was answered with an answer that parses.
     */
    @Override
    public CardReaderDeviceInfo getDeviceInfo() {
        return mPinPlusDeviceInfo == null ? null : mPinPlusDeviceInfo.toCardReaderDeviceInfo();
    }

    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    public boolean hasTriedToLeaveProtectedMode() {
        return mHasTriedToLeaveProtectedMode;
    }

    /**
     * Runs the server's InitTransaction command; its answer goes back through onProcessedMessage.
     */
    public void initTransaction() {
        UnprotectedCommand command = findUnprotectedCommand(UnprotectedCommand.Type.InitTransaction);
        if (command == null) {
            reportError(Collections.<ReaderResponse>emptyList(), PinPlusReaderError.INVALID_COMMAND);
            return;
        }
        send(new PendingCommand(Kind.PROCESS_MESSAGE, command.getCommandBytes(), command.getTimeout(), null).asLast());
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isReady() {
        return mConnected && mReaderState == ReaderState.STATE_STARTED;
    }

    /**
     * Leaves protected mode with the server's encrypted command; when the reader agrees, the
     * command it refused runs again.
     */
    public void leaveProtectedMode(String leaveProtectedModeCommand) {
        sendFirst(new PendingCommand(Kind.LEAVE_PROTECTED_MODE, Base64.decode(leaveProtectedModeCommand, Base64.NO_WRAP), DEFAULT_TIMEOUT_MS, null));
    }

    public void leaveProtectedModeUnencrypted() {
        sendFirst(new PendingCommand(Kind.LEAVE_PROTECTED_MODE, Utils.buildCommand(CMD_LEAVE_PROTECTED_MODE, new byte[0]), DEFAULT_TIMEOUT_MS, null));
    }

    /**
     * Sends the next block of the firmware file; answer through onLoadFileResult.
     */
    public void loadFile(byte[] block) {
        send(new PendingCommand(Kind.LOAD_FILE, Utils.buildCommand(CMD_LOAD_FILE, block), DEFAULT_TIMEOUT_MS, null));
    }

    /**
     * Readies the reader for a firmware file of fileSize bytes (sent as 4 bytes, big-endian) with
     * its signature; answer through onPrepareFileLoadResult.
     */
    public void prepareFileLoad(int fileSize, byte[] signature) {
        byte[] data = new byte[4 + signature.length];
        data[0] = (byte) (fileSize >> 24);
        data[1] = (byte) (fileSize >> 16);
        data[2] = (byte) (fileSize >> 8);
        data[3] = (byte) fileSize;
        System.arraycopy(signature, 0, data, 4, signature.length);
        send(new PendingCommand(Kind.PREPARE_FILE_LOAD, Utils.buildCommand(CMD_PREPARE_FILE_LOAD, data), DEFAULT_TIMEOUT_MS, null));
    }

    /**
     * Sends the server's messages (Base64 frames) in order, each with its timeout (the default
     * where none is given); all answers together go to onProcessedMessage.
     */
    public boolean processMessages(List<Pair<String, Integer>> messages) {
        if (!isReady() || messages.isEmpty()) {
            return false;
        }
        for (int i = 0; i < messages.size(); i++) {
            Pair<String, Integer> message = messages.get(i);
            int timeout = message.second != null ? message.second : DEFAULT_TIMEOUT_MS;
            PendingCommand command = new PendingCommand(Kind.PROCESS_MESSAGE, Base64.decode(message.first, Base64.NO_WRAP), timeout, null);
            if (i == messages.size() - 1) {
                command.asLast();
            }
            mQueue.add(command);
        }
        sendNext();
        return true;
    }

    /**
     * Tunes the reader's audio output to the Manchester library: its level and its sample rate
     * divider. Answer through onSetComParams.
     */
    public void setComParameters(int level, int rxDivider) {
        byte[] data = {(byte) level, (byte) rxDivider};
        send(new PendingCommand(Kind.SET_COM_PARAMS, Utils.buildCommand(CMD_SET_COM_PARAMS, data), DEFAULT_TIMEOUT_MS, null));
    }

    public void setHasTriedToLeaveProtected(boolean hasTriedToLeaveProtectedMode) {
        mHasTriedToLeaveProtectedMode = hasTriedToLeaveProtectedMode;
    }

    public void setUnprotectedCommands(List<UnprotectedCommand> unprotectedCommands) {
        mUnprotectedCommands = unprotectedCommands;
    }

    /**
     * Reports onReady at once when the link is already up, else when it comes up.
     */
    @Override
    public void start(OnCardReaderListener listener) {
        mListener = listener;
        mReaderState = ReaderState.STATE_STARTED;
        listener.onStarted(this);
        if (mConnected) {
            listener.onReady(this);
        }
    }

    /**
     * Drops what is queued and closes the link.
     */
    @Override
    public void stop() {
        mReaderState = ReaderState.STATE_STOPPED;
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
        mCurrent = null;
        mConnected = false;
        if (mAudioLib != null) {
            mAudioLib.cleanup();
            mAudioLib = null;
        }
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        if (mListener != null) {
            mListener.onStopped(this);
        }
    }

    /**
     * Answer through onWaitingForCardResultPinPlus, also when the reader's wait timed out.
     */
    public void waitForCard() {
        sendUnprotectedCommand(UnprotectedCommand.Type.WaitForCard, Kind.WAIT_FOR_CARD, null);
    }

    private UnprotectedCommand findUnprotectedCommand(UnprotectedCommand.Type type) {
        for (UnprotectedCommand command : mUnprotectedCommands) {
            if (command.getType() == type) {
                return command;
            }
        }
        return null;
    }

    private void sendUnprotectedCommand(UnprotectedCommand.Type type, Kind kind, OnReaderResponse callback) {
        UnprotectedCommand command = findUnprotectedCommand(type);
        if (command == null) {
            Log.e("No command from the server for " + type);
            if (callback != null) {
                callback.onError(PinPlusReaderError.INVALID_COMMAND);
            } else {
                reportError(Collections.<ReaderResponse>emptyList(), PinPlusReaderError.INVALID_COMMAND);
            }
            return;
        }
        send(new PendingCommand(kind, command.getCommandBytes(), command.getTimeout(), callback));
    }

    private void send(PendingCommand command) {
        mQueue.add(command);
        sendNext();
    }

    private void sendFirst(PendingCommand command) {
        mQueue.addFirst(command);
        sendNext();
    }

    private void sendNext() {
        if (mCurrent != null || mQueue.isEmpty()) {
            return;
        }
        mCurrent = mQueue.removeFirst();
        mReceived.reset();
        int result;
        if (mGatt != null) {
            mWriteOffset = 0;
            result = writeNextPiece() ? 0 : -1;
        } else {
            // sendData answers below zero when the audio link is not up or no headset is plugged in
            result = mAudioLib == null ? -1 : mAudioLib.sendData(mCurrent.mFrame);
        }
        if (result < 0) {
            Log.e("The link refused the command: " + result);
            failCurrent(PinPlusReaderError.COMMUNICATION_ERROR);
            return;
        }
        mHandler.postDelayed(mTimeout, mCurrent.mTimeout);
    }

    private void onLinkReady() {
        if (mConnected || (mAudioLib == null && mGatt == null)) {
            return;
        }
        mConnected = true;
        mCardReaderManager.deviceAttached(this);
    }

    /**
     * The reader is connected and its services known: its frames characteristic notifies from now
     * on, and the link is up once the reader has taken that.
     */
    private void enableNotifications() {
        if (mGatt == null) {
            return;
        }
        BluetoothGattService service = mGatt.getService(BT_SMART_SERVICE);
        mFrames = service == null ? null : service.getCharacteristic(BT_SMART_FRAMES);
        BluetoothGattDescriptor configuration = mFrames == null ? null : mFrames.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (configuration == null || !mGatt.setCharacteristicNotification(mFrames, true)) {
            Log.e("No PIN+ frames service at " + mReaderParameters.getAddress());
            onBtSmartLinkLost();
            return;
        }
        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(configuration)) {
            onBtSmartLinkLost();
        }
    }

    /**
     * Writes the next piece of the command in flight; false when the link refuses it.
     */
    private boolean writeNextPiece() {
        int end = Math.min(mWriteOffset + BT_SMART_PIECE_LENGTH, mCurrent.mFrame.length);
        mFrames.setValue(Arrays.copyOfRange(mCurrent.mFrame, mWriteOffset, end));
        mWriteOffset = end;
        return mGatt.writeCharacteristic(mFrames);
    }

    private void onPieceWritten(int status) {
        if (mGatt == null || mCurrent == null || mWriteOffset == mCurrent.mFrame.length) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || !writeNextPiece()) {
            failCurrent(PinPlusReaderError.COMMUNICATION_ERROR);
        }
    }

    /**
     * The Bluetooth Smart link could not be opened, or dropped: before it was up no reader is
     * found; after, the command in flight fails as on a broken audio link.
     */
    private void onBtSmartLinkLost() {
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
        if (!mConnected) {
            mCardReaderManager.deviceAttached(null);
            return;
        }
        mConnected = false;
        if (mCurrent != null) {
            failCurrent(PinPlusReaderError.COMMUNICATION_ERROR);
        }
    }

    /**
     * Collects the bytes until a whole frame is in; an audio message may hold part of one.
     */
    private void onBytesReceived(byte[] bytes) {
        mReceived.write(bytes, 0, bytes.length);
        byte[] received = mReceived.toByteArray();
        int frameLength = Utils.getFrameLength(received, received.length);
        while (frameLength > 0 && received.length >= frameLength) {
            byte[] frame = new byte[frameLength];
            System.arraycopy(received, 0, frame, 0, frameLength);
            byte[] rest = new byte[received.length - frameLength];
            System.arraycopy(received, frameLength, rest, 0, rest.length);
            mReceived.reset();
            mReceived.write(rest, 0, rest.length);
            onFrame(frame);
            received = mReceived.toByteArray();
            frameLength = Utils.getFrameLength(received, received.length);
        }
    }

    private void onFrame(byte[] frame) {
        // A frame too short for its command id is what is left of one the audio link broke
        if (frame.length < (Utils.isProtectedFrame(frame) ? 6 : 5)) {
            Log.w("Broken frame: " + HexUtils.bsToString(frame));
            return;
        }
        if (Utils.getCommandId(frame) == CMD_UNSOLICITED_MESSAGE) {
            PinPlusUnsolicitedMessage message = new PinPlusUnsolicitedMessage(Utils.unsignedByte(frame[frame.length - 1]));
            if (mCardReaderManager.getEventBus() != null) {
                mCardReaderManager.getEventBus().post(message);
            }
            return;
        }
        if (mCurrent == null) {
            Log.w("Answer without a command: " + HexUtils.bsToString(frame));
            return;
        }
        PendingCommand command = mCurrent;
        mCurrent = null;
        mHandler.removeCallbacks(mTimeout);
        onAnswer(command, frame);
        sendNext();
    }

    private void onAnswer(PendingCommand command, byte[] frame) {
        int status = Utils.getStatus(frame, Utils.isProtectedFrame(frame));
        ReaderResponse response = new ReaderResponse(frame);

        // Refused for protected mode: kept to run again once the reader has left it
        if ((status == PinPlusReaderError.NOT_ALLOWED.getErrorCode()
                || status == PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE.getErrorCode())
                && command.mCallback == null) {
            List<ReaderResponse> responses = new ArrayList<>(mProcessedResponses);
            responses.add(response);
            mCommandToRetry = command.asLast();
            reportError(responses, PinPlusReaderError.fromStatus(status));
            return;
        }

        // The card steps and the server's messages hand any status on
        switch (command.mKind) {
            case CARD_STATUS:
                mListener.onCardStatusResult(this, response);
                return;
            case WAIT_FOR_CARD:
                mListener.onWaitingForCardResultPinPlus(this, response);
                return;
            case PROCESS_MESSAGE:
                mProcessedResponses.add(response);
                if (command.mLast) {
                    List<ReaderResponse> responses = new ArrayList<>(mProcessedResponses);
                    mProcessedResponses.clear();
                    mListener.onProcessedMessage(this, responses);
                }
                return;
            default:
                break;
        }

        if (status != Utils.STATUS_OK) {
            PinPlusReaderError error = PinPlusReaderError.fromStatus(status);
            if (command.mCallback != null) {
                command.mCallback.onError(error);
            } else {
                reportError(Collections.singletonList(response), error);
            }
            return;
        }

        switch (command.mKind) {
            case DEVICE_INFO:
                onDeviceInfoAnswer(response);
                break;
            case SET_COM_PARAMS:
                mListener.onSetComParams(this);
                break;
            case ENTER_PROTECTED_MODE:
                mListener.onEnteredProtectedMode(this, response);
                break;
            case LEAVE_PROTECTED_MODE:
                if (mCommandToRetry != null) {
                    mQueue.addFirst(mCommandToRetry);
                    mCommandToRetry = null;
                }
                break;
            case PREPARE_FILE_LOAD:
                mListener.onPrepareFileLoadResult(this);
                break;
            case LOAD_FILE:
                mListener.onLoadFileResult(this);
                break;
            case DISPLAY_TEXT_INSERT_CARD:
                command.mCallback.onResult(frame);
                break;
            case DISPLAY_TEXT_PLEASE_WAIT:
                mListener.onDisplayTextPleaseWait(this);
                break;
            default:
                break;
        }
    }

    private void onDeviceInfoAnswer(ReaderResponse response) {
        try {
            mPinPlusDeviceInfo = PinPlusDeviceInfo.parse(response);
        } catch (PinPlusParseErrorException e) {
            // e.g. the reader answers in protected mode
            mPinPlusDeviceInfo = null;
            mListener.onDeviceInfoError(e, getConnectionMode());
            reportError(Collections.singletonList(response), PinPlusReaderError.PARSE_ERROR);
            return;
        }
        mListener.onDeviceInfoReceived(this);
    }

    /**
     * Ends the command in flight without an answer; a lost answer is also logged to the back end.
     */
    private void failCurrent(PinPlusReaderError error) {
        PendingCommand command = mCurrent;
        mCurrent = null;
        mHandler.removeCallbacks(mTimeout);
        mCardReaderManager.logToBackend(new BackendLogEvent("PIN+ command " + HexUtils.bsToString(command.mFrame)
                + " failed: " + error + " (" + getConnectionMode() + ")"));
        if (command.mCallback != null) {
            command.mCallback.onError(error);
            sendNext();
        } else {
            reportError(new ArrayList<>(mProcessedResponses), error);
        }
    }

    /**
     * Drops the queued commands, since they build on the failed one, and tells the listener.
     */
    private void reportError(List<ReaderResponse> responses, PinPlusReaderError error) {
        mQueue.clear();
        mProcessedResponses.clear();
        if (mListener != null) {
            mListener.onError(this, responses, error);
        }
    }

    private static class PendingCommand {

        private final Kind mKind;
        private final byte[] mFrame;
        private final int mTimeout;
        private final OnReaderResponse mCallback;
        /**
         * The last of the server's messages sent together.
         */
        private boolean mLast;

        PendingCommand(Kind kind, byte[] frame, int timeout, OnReaderResponse callback) {
            mKind = kind;
            mFrame = frame;
            mTimeout = timeout;
            mCallback = callback;
        }

        PendingCommand asLast() {
            mLast = true;
            return this;
        }
    }

    /**
     * The reader's answer to deviceInfo: its firmware version (4 bytes), the random bytes its
     * serial number comes from, and whether it is born, i.e. was set up for a merchant and shows
     * the default message.
     */
    public static class PinPlusDeviceInfo {

        private final ReaderResponse mReaderResponse;
        private final byte[] mFirmwareVersion;
        private final byte[] mSerialRandomBytes;
        private final boolean mIsBornDevice;

        private PinPlusDeviceInfo(ReaderResponse readerResponse, byte[] firmwareVersion, byte[] serialRandomBytes, boolean isBornDevice) {
            mReaderResponse = readerResponse;
            mFirmwareVersion = firmwareVersion;
            mSerialRandomBytes = serialRandomBytes;
            mIsBornDevice = isBornDevice;
        }

        static PinPlusDeviceInfo parse(ReaderResponse response) {
            try {
                Vector<TlvObj> tlvs = Parser.parse(Utils.getData(response.getBytes(), false));
                TlvObj firmwareVersion = Parser.findTagInVector(tlvs, TAG_FIRMWARE_VERSION);
                TlvObj serialRandomBytes = Parser.findTagInVector(tlvs, TAG_SERIAL_RANDOM_BYTES);
                TlvObj born = Parser.findTagInVector(tlvs, TAG_BORN);
                if (firmwareVersion == null || firmwareVersion.getValueBytes() == null
                        || serialRandomBytes == null || serialRandomBytes.getValueBytes() == null) {
                    throw new PinPlusParseErrorException("Device info incomplete");
                }
                boolean isBorn = born != null && born.getValueBytes() != null && born.getValueBytes()[0] != 0;
                return new PinPlusDeviceInfo(response, firmwareVersion.getValueBytes(), serialRandomBytes.getValueBytes(), isBorn);
            } catch (PinPlusParseErrorException e) {
                throw new PinPlusParseErrorException(e.getMessage(), response.getBytes());
            }
        }

        public ReaderResponse getReaderResponse() {
            return mReaderResponse;
        }

        public boolean isBornDevice() {
            return mIsBornDevice;
        }

        CardReaderDeviceInfo toCardReaderDeviceInfo() {
            return new CardReaderDeviceInfo(PinPlusUtils.getFirmwareVersionAsString(mFirmwareVersion),
                    PinPlusUtils.getFirmwareVersionInteger(mFirmwareVersion),
                    PinPlusUtils.getSerialNumberAsString(mSerialRandomBytes));
        }
    }
}
