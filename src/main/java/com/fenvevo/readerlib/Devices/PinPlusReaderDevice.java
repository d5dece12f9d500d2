package com.fenvevo.readerlib.Devices;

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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * The PIN+ reader. By cable it talks through the audio modem (YouTransactorAndroidLib); the frames
 * are those of {@link Utils}. It sends one command at a time and waits for its answer, or for the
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

    public PinPlusReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId, ReaderParameters readerParameters) {
        super(cardReaderManager, deviceId);
        mReaderParameters = readerParameters;
    }

    /**
     * Opens the link. Once it is up, CardReaderManager gets the device; without a link it gets
     * null. This build has the audio link only, so a Bluetooth Smart reader is not found.
     */
    public void attachDevice() {
        Log.d("attachDevice() " + mReaderParameters);
        if (getConnectionMode() != ConnectionMode.CABLE) {
            Log.e("No Bluetooth Smart link to the PIN+ in this build");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCardReaderManager.deviceAttached(null);
                }
            });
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
        // sendData answers below zero when the audio link is not up or no headset is plugged in
        int result = mAudioLib == null ? -1 : mAudioLib.sendData(mCurrent.mFrame);
        if (result < 0) {
            Log.e("Audio link refused the command: " + result);
            failCurrent(PinPlusReaderError.COMMUNICATION_ERROR);
            return;
        }
        mHandler.postDelayed(mTimeout, mCurrent.mTimeout);
    }

    private void onLinkReady() {
        if (mConnected || mAudioLib == null) {
            return;
        }
        mConnected = true;
        mCardReaderManager.deviceAttached(this);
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
