package com.fenvevo.readerlib.Devices;

import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderResponse;

import d.a.a.a;
import d.a.a.b;
import d.a.a.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Datecs reader with an EMV kernel on the TRRS audio jack. The server drives the card through
 * it: the reader enters protected mode, polls for the card and passes the server's messages to
 * the kernel. One background thread runs the queued commands in order.
 */
public class DatecsEmvChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * How long one card poll waits; the controller polls again while no card is in.
     */
    private static final int WAIT_FOR_CARD_TIMEOUT_MS = 1000;

    private EmvReaderThread mReaderThread = null;
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    public DatecsEmvChipReaderDevice(CardReaderManager ref) {
        super(ref, DeviceId.ID_DATECS_EMV);
    }

    public boolean enterProtectedMode() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.EnterProtectedMode, null));
    }

    @Override
    public boolean isReady() {
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    /**
     * @param messages the server's messages for the kernel, Base64; the answers come back in the
     *                 same order through onProcessedMessage
     */
    public boolean processMessage(List<String> messages) {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.ProcessMessage, messages));
    }

    public boolean waitForCard() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.WaitForCard, null));
    }

    @Override
    protected boolean startReaderThread() {
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }
        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }
        mMessageQueue = new LinkedBlockingQueue<>();
        mReaderThread = new EmvReaderThread(mMessageQueue, mListener);
        mReaderThread.start();
        return true;
    }

    @Override
    protected boolean stopReaderThread() {
        if (mReaderThread == null) {
            return false;
        }
        mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader, null));
        mReaderThread = null;
        return true;
    }

    /**
     * Queues the command while the reader is ready, else reports error 1.
     */
    private boolean sendReaderCommand(ReaderCommand command) {
        if (!isReady()) {
            onCardReaderError(new ChipSigReaderError(1));
            return false;
        }
        try {
            mMessageQueue.put(command);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static class ReaderCommand {

        private final ReaderCommandType mType;
        private final List<String> mMessages;

        ReaderCommand(ReaderCommandType type, List<String> messages) {
            mType = type;
            mMessages = messages;
        }
    }

    private class EmvReaderThread extends BaseReaderThread {

        private final LinkedBlockingQueue<ReaderCommand> mMessageQueue;

        EmvReaderThread(LinkedBlockingQueue<ReaderCommand> messageQueue, OnCardReaderListener listener) {
            super(listener);
            mMessageQueue = messageQueue;
        }

        @Override
        public void run() {
            if (mCardReaderListener != null) {
                // The detector has just found the reader, so it counts as ready at once.
                mCardReaderListener.onStarted(DatecsEmvChipReaderDevice.this);
                mCardReaderListener.onReady(DatecsEmvChipReaderDevice.this);
            }
            boolean isRunning = true;
            while (isRunning) {
                try {
                    ReaderCommand command = mMessageQueue.take();
                    if (command.mType == ReaderCommandType.StopReader) {
                        isRunning = false;
                    } else {
                        runOnReader(command);
                    }
                } catch (InterruptedException e) {
                    sendError(DatecsEmvChipReaderDevice.this, new ChipSigReaderError(1));
                }
            }
            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(DatecsEmvChipReaderDevice.this);
            }
        }

        /**
         * Powers the reader on for the command and off again. A reader error passes its own code
         * on; any other failure reports error 1.
         */
        private void runOnReader(ReaderCommand command) {
            a reader = null;
            try {
                reader = c_2.a(getContext());
                reader.F();
                switch (command.mType) {
                    case EnterProtectedMode:
                        ReaderResponse response = new ReaderResponse(reader.enterProtectedMode());
                        mCardReaderListener.onEnteredProtectedMode(DatecsEmvChipReaderDevice.this, response);
                        break;
                    case ProcessMessage:
                        List<ReaderResponse> responses = new ArrayList<>();
                        for (String message : command.mMessages) {
                            byte[] answer = reader.transmit(Base64.decode(message, Base64.NO_WRAP));
                            responses.add(new ReaderResponse(answer));
                        }
                        mCardReaderListener.onProcessedMessage(DatecsEmvChipReaderDevice.this, responses);
                        break;
                    case WaitForCard:
                        int result = reader.waitForCard(WAIT_FOR_CARD_TIMEOUT_MS);
                        mCardReaderListener.onWaitingForCardResultDatecs(DatecsEmvChipReaderDevice.this, result);
                        break;
                    default:
                        break;
                }
                reader.E();
            } catch (b readerException) {
                Log.e("AudioReaderException " + readerException);
                sendError(DatecsEmvChipReaderDevice.this, new ChipSigReaderError(readerException.b()));
            } catch (Exception e) {
                Log.e("Exception " + e);
                sendError(DatecsEmvChipReaderDevice.this, new ChipSigReaderError(1));
            } finally {
                if (reader != null) {
                    reader.o();
                }
            }
        }
    }
}
