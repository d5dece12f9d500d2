/*
 * Runs a chip card reader, reached while the TRRS plug is connected, on one background thread that
 * takes its work from a blocking command queue. readCard and updateFirmware wrap a request in a
 * ReaderCommand and queue it only while isReady holds. startReaderThread builds a fresh queue and
 * worker, and stopReaderThread queues a StopReader command. The worker reports onStarted, polls
 * for the device for about 2.5 seconds, reports onReady, runs commands one at a time until
 * StopReader arrives, then reports onStopped. The isReaderStopping and mStopFirmwareUpdate flags
 * are written by the caller's thread and read by the worker.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import d.a.a.a;
import d.a.a.b;
import d.a.a.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsTRRSChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Null until the first start and again right after stopReaderThread, even though the old
     * worker may still be draining its queue.
     */
    private TRRSReaderThread mReaderThread = null;
    /**
     * Replaced on every start, so commands left in an earlier run's queue are never picked up by a
     * new worker.
     */
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;
    /**
     * Set by stopReaderThread and checked by the worker, so a card read that finishes after a stop
     * is reported as error 2 instead of through onReadComplete.
     */
    private boolean isReaderStopping;

    public DatecsTRRSChipReaderDevice(CardReaderManager ref) {
        super(ref, DeviceId.ID_DATECS_CHIP);
    }

    /**
     * Returns false only if interrupted while queueing; when the reader is not ready it reports
     * error 1 through onCardReaderError and still returns true.
     */
    private boolean sendReaderCommand(ReaderCommand command) {
        new StringBuilder("sendReaderCommand() called with: command = [").append(command).append("]");
        boolean result = true;
        try {
            if (isReady()) {
                mMessageQueue.put(command);
            } else {
                onCardReaderError(new ChipSigReaderError(1));
            }
        } catch (InterruptedException e) {
            result = false;
        }

        return result;
    }

    /**
     * The value returned here is what updateFirmware expects as its argument.
     */
    public a.f_2 getFirmwareFileInformation(InputStream inputStream) throws IOException {
        return a.y(inputStream);
    }

    @Override
    public boolean isReady() {
        // Both conditions must hold: a connected plug with a reader that is not in STATE_STARTED
        // still counts as not ready.
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    /**
     * True only means the request was queued; the card data arrives later, on the worker thread,
     * through onReadComplete or an error.
     */
    public boolean readCard() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.GetCardInfo));
    }

    @Override
    protected boolean startReaderThread() {
        // A live worker blocks a second start, so at most one thread started here consumes
        // commands at a time.
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }

        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }

        // Reset before the thread starts so the new worker never sees a stale stop flag.
        mMessageQueue = new LinkedBlockingQueue<>();
        isReaderStopping = false;

        mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
        mReaderThread.start();

        return true;
    }

    /**
     * Only sets a flag; the running transfer ends at its next progress callback. With no thread it
     * does nothing.
     */
    public void stopFirmwareUpdate() {
        if (mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }

    @Override
    protected boolean stopReaderThread() {
        // Set before the stop command is queued, so any read still in progress reports error 2.
        isReaderStopping = true;
        boolean result = false;
        if (mReaderThread != null) {
            // The queue is first-in first-out, so StopReader runs after every command already
            // queued. Clearing the field at once lets a later start begin a new worker before the
            // old one has exited.
            mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader));
            mReaderThread = null;
            result = true;
        }
        return result;
    }

    public boolean updateFirmware(a.f_2 firmwareInformation) {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.UpdateFirmware, firmwareInformation));
    }

    /**
     * Immutable pairing of a command type and its firmware data; the data is null for every type
     * except UpdateFirmware.
     */
    private static class ReaderCommand {

        private final ReaderCommandType mType;
        private final a.f_2 mFirmwareInformation;

        ReaderCommand(ReaderCommandType type, a.f_2 firmwareInformation) {
            mType = type;
            mFirmwareInformation = firmwareInformation;
        }

        ReaderCommand(ReaderCommandType type) {
            mType = type;
            mFirmwareInformation = null;
        }

        public a.f_2 getFirmwareInformation() {
            return mFirmwareInformation;
        }

        public ReaderCommandType getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "ReaderCommand{" +
                    "mType=" + mType +
                    ", mFirmwareInformation=" + mFirmwareInformation +
                    '}';
        }
    }

    public static class DatecsTRRSChipReaderCardInfo implements CardReaderDevice.CardInfo {

        protected DatecsTRRSChipReaderCardInfo(a.e_2 cardInfo) {
            mCardInfo = cardInfo;
        }

        /**
         * A card number of exactly 19 characters is treated as ELV; a 16-character number gives
         * false.
         */
        private static final int ELV_CARD_NUMBER_LENGTH = 19;
        private a.e_2 mCardInfo;

        @Override
        public String getCard() {
            return mCardInfo.b;
        }

        @Override
        public byte[] getData() {
            return mCardInfo.e;
        }


        @Override
        public String getHolder() {
            return mCardInfo.a;
        }

        @Override
        public int getMonth() {
            return mCardInfo.c;
        }

        @Override
        public int getYear() {
            return mCardInfo.d;
        }

        @Override
        public boolean isELV() {
            return getCard().length() == ELV_CARD_NUMBER_LENGTH;
        }

        @Override
        public boolean isEncrypted() {
            // Reported as encrypted for every card, whatever the data holds.
            return true;
        }
    }

    private class TRRSReaderThread extends BaseReaderThread {
        /**
         * Together with the poll interval, a probe that fails at once is retried at about 0, 250,
         * ... 2500 ms, roughly 11 attempts, because the loop test uses <=.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;
        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsTRRSChipReaderDevice mDevice;
        /**
         * Volatile because stopFirmwareUpdate writes it on the caller's thread while the progress
         * callback reads it on the worker.
         */
        private volatile boolean mStopFirmwareUpdate;

        public TRRSReaderThread(Context context, LinkedBlockingQueue<ReaderCommand> messageQueue,
                                DatecsTRRSChipReaderDevice device, CardReaderDevice.OnCardReaderListener listener) {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        /**
         * Any exception from c_2.a or F counts as not connected. The finally block always calls E,
         * logging but ignoring its failure, and then o on any object obtained, so each probe
         * leaves nothing open.
         */
        private boolean isAudioReaderDeviceConnected() {
            a tmpAudioReader = null;
            try {
                tmpAudioReader = c_2.a(mContext);
                tmpAudioReader.F();
            } catch (Exception e) {
                Log.e("Exception during getting the reader or powerOn(): ", e);
                return false;
            } finally {
                if (tmpAudioReader != null) {
                    try {
                        tmpAudioReader.E();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    tmpAudioReader.o();
                }
            }
            return true;
        }

        /**
         * Each read uses a fresh object from c_2.a. Errors of type b carry their own code from
         * b(); any other exception gives code 2 while stopping and 1 otherwise. o runs in finally
         * even when E was skipped by an exception.
         */
        private void sendGetCardInfo() {
            a tmpReader = null;
            try {
                tmpReader = c_2.a(mContext);
                tmpReader.F();
                DatecsTRRSChipReaderCardInfo cardInfo = new DatecsTRRSChipReaderCardInfo(tmpReader.w());
                // With no listener, or after a stop was requested, the card data is dropped and
                // error 2 is sent instead.
                if (mCardReaderListener != null && !isReaderStopping) {
                    mCardReaderListener.onReadComplete(mDevice, cardInfo);

                } else {
                    Log.w("Card info got back when already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                }
                tmpReader.E();
            } catch (b audioReaderException) {
                Log.e("AudioReaderException " + audioReaderException);
                sendError(mDevice, new ChipSigReaderError(audioReaderException.b()));
            } catch (Exception e) {
                Log.e("Exception " + e);
                if (isReaderStopping) {
                    Log.w("Reader already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                } else {
                    sendError(mDevice, new ChipSigReaderError(1));
                }
            } finally {
                if (tmpReader != null) {
                    tmpReader.o();
                }
            }
        }

        /**
         * After P returns, a set stop flag is cleared and progress 0/0 is sent to mark the abort;
         * otherwise the full image length is sent twice, for example 4096/4096 for a 4096-byte
         * image. The flag is cleared only here, so a stop requested while no update runs makes the
         * next update stop at its first callback.
         */
        private void sendUpdateFirmware(final a.f_2 firmwareInformation) {
            a tmpReader = null;
            try {
                tmpReader = c_2.a(mContext);
                tmpReader.F();

                tmpReader.P(firmwareInformation, new a.j_2() {
                    // Returning true aborts the transfer
                    @Override
                    public boolean onDataSend(int numberOfSentBytes, int totalSize) {
                        // Progress is forwarded before the flag is checked, so the last report
                        // before an abort shows the bytes already sent.
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                    new UpdateDatecsFirmwareInfo(numberOfSentBytes, totalSize));
                        }
                        new StringBuilder("bytesSent/totalBytes: ").append(numberOfSentBytes).append("/").append(totalSize);
                        new StringBuilder(" mStopFirmwareUpdate: ").append(mStopFirmwareUpdate);
                        if (mStopFirmwareUpdate) {
                            return true;
                        }
                        return false;
                    }
                });
                if (mStopFirmwareUpdate) {
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                new UpdateDatecsFirmwareInfo(0, 0));
                    }
                } else {
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                new UpdateDatecsFirmwareInfo(firmwareInformation.e.length,
                                        firmwareInformation.e.length));
                    }
                }
                tmpReader.E();
            } catch (b audioReaderException) {
                Log.e("AudioReaderException thrown during update: ", audioReaderException);
                sendError(mDevice, new ChipSigReaderError(audioReaderException.b()));
            } catch (Exception e) {
                sendError(mDevice, new ChipSigReaderError(1));
                Log.e("Exception thrown during update: ", e);
            } finally {
                if (tmpReader != null) {
                    tmpReader.o();
                }
            }
        }

        /**
         * Gives up with false once the deadline passes; the result is true as soon as any single
         * probe succeeds.
         */
        private boolean waitForDeviceReady() {
            boolean result = false;
            long timeout = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            do {
                result = isAudioReaderDeviceConnected();
                if (result == true) {
                    return true;
                } else {
                    SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                }
            }
            while (System.currentTimeMillis() <= timeout);
            return result;
        }

        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        @Override
        public void run() {
            boolean isRunning = true;
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }
            // If the device never answers, error 1 is sent and the thread goes straight to
            // onStopped, without onReady.
            if (waitForDeviceReady()) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }
                while (isRunning) {
                    try {
                        // Blocks until a command arrives. StopReader ends the loop, so anything
                        // queued after it is never run.
                        final ReaderCommand command = mMessageQueue.take();
                        new StringBuilder("Sending ").append(command.getType().name());
                        switch (command.getType()) {
                            case GetCardInfo:
                                sendGetCardInfo();
                                break;
                            case StopReader:
                                isRunning = false;
                                break;
                            case UpdateFirmware:
                                sendUpdateFirmware(command.getFirmwareInformation());
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        sendError(mDevice, new ChipSigReaderError(1));
                    }
                }
            } else {
                sendError(mDevice, new ChipSigReaderError(1));
            }
            // Sent on both paths, after the command loop ends or after the device failed to become
            // ready.
            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }
    }
}
