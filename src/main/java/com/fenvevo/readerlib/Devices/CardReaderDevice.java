package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Collections;
import java.util.List;

/**
 * A card reader that CardReaderManager attaches. start hands it the listener that gets all it
 * reports; stop ends it.
 */
public abstract class CardReaderDevice {

    public enum DeviceType {
        TYPE_UNKOWN,
        TYPE_PINPLUS,
        TYPE_CHIP_SIGNATURE,
        TYPE_EMV
    }

    public enum DeviceId {
        ID_PINPLUS(DeviceType.TYPE_PINPLUS),
        ID_DATECS_CHIP(DeviceType.TYPE_CHIP_SIGNATURE),
        ID_DATECS_EMV(DeviceType.TYPE_EMV);

        private final DeviceType mType;

        DeviceId(DeviceType type) {
            mType = type;
        }

        public DeviceType getType() {
            return mType;
        }
    }

    public enum ReaderState {
        STATE_STOPPED,
        STATE_STARTED
    }

    /**
     * A card read by a chip and signature reader.
     */
    public interface CardInfo {

        String getCard();

        byte[] getData();

        String getHolder();

        int getMonth();

        int getYear();

        boolean isELV();

        boolean isEncrypted();
    }

    /**
     * All a reader reports. Calls may come on the reader's own thread.
     */
    public interface OnCardReaderListener {

        void onCardStatusResult(CardReaderDevice device, ReaderResponse response);

        void onDeviceInfoError(PinPlusParseErrorException e, ConnectionMode connectionMode);

        void onDeviceInfoReceived(CardReaderDevice device);

        void onDisplayTextPleaseWait(CardReaderDevice device);

        void onEchoResult(CardReaderDevice device, ReaderResponse response);

        void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response);

        void onError(CardReaderDevice device, List<ReaderResponse> responses, ReaderError errorCode);

        void onLoadFileResult(CardReaderDevice device);

        void onPrepareFileLoadResult(CardReaderDevice device);

        void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> responses);

        void onReadComplete(CardReaderDevice device, CardInfo cardInfo);

        void onReady(CardReaderDevice device);

        void onSetComParams(CardReaderDevice device);

        void onStarted(CardReaderDevice device);

        void onStopped(CardReaderDevice device);

        void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo updateFirmwareInfo);

        void onWaitingForCardResultDatecs(CardReaderDevice device, Integer processingResult);

        void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response);
    }

    protected final CardReaderManager mCardReaderManager;
    private final DeviceId mDeviceId;
    private String mDeviceName;
    protected OnCardReaderListener mListener;
    protected volatile ReaderState mReaderState = ReaderState.STATE_STOPPED;

    protected CardReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId) {
        mCardReaderManager = cardReaderManager;
        mDeviceId = deviceId;
    }

    public Context getContext() {
        return mCardReaderManager.getContext();
    }

    public DeviceId getDeviceId() {
        return mDeviceId;
    }

    /**
     * Null until the reader has told it.
     */
    public abstract CardReaderDeviceInfo getDeviceInfo();

    public abstract boolean isConnected();

    public abstract boolean isReady();

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public abstract void start(OnCardReaderListener listener);

    public abstract void stop();

    protected void onCardReaderError(ReaderError error) {
        if (mListener != null) {
            mListener.onError(this, Collections.<ReaderResponse>emptyList(), error);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mDeviceId=" + mDeviceId +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mReaderState=" + mReaderState +
                '}';
    }
}
