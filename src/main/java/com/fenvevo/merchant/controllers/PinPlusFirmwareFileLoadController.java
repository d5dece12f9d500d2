package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.events.PinPlusResultEvent.Result;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the downloaded firmware files into a PIN+ reader, one file at a time and each file block
 * by block: the reader is first prepared for the file, then each block is sent once the reader
 * has taken the one before. The listener hears when a file is in.
 */
public class PinPlusFirmwareFileLoadController {

    public interface FirmwareFileLoadResultListener {
        void onFileLoadResult(Result result);
    }

    private static final int DEFAULT_BLOCK_SIZE = 1024;

    private final FirmwareFileLoadResultListener mListener;
    private PinPlusReaderDevice mPinPlusReaderDevice;
    private List<FirmwareBytes> mFirmwareBytes;
    private int mBlockSize = DEFAULT_BLOCK_SIZE;
    /**
     * The file being loaded and the offset of the block the reader is taking.
     */
    private byte[] mCurrentFile;
    private int mOffset;
    private int mLastBlockLength;
    /**
     * Bytes taken by the reader since resetProgress, over all files.
     */
    private long mBytesLoaded;

    public PinPlusFirmwareFileLoadController(FirmwareFileLoadResultListener listener) {
        mListener = listener;
    }

    private void sendNextBlock() {
        mLastBlockLength = Math.min(mBlockSize, mCurrentFile.length - mOffset);
        mPinPlusReaderDevice.loadFile(Arrays.copyOfRange(mCurrentFile, mOffset, mOffset + mLastBlockLength));
    }

    /**
     * Forgets the file in progress. The downloaded files stay for the next one.
     */
    public void cleanup() {
        mCurrentFile = null;
        mOffset = 0;
        mLastBlockLength = 0;
    }

    public boolean hasFirmwareBytes() {
        return mFirmwareBytes != null && !mFirmwareBytes.isEmpty();
    }

    /**
     * The reader took the last block: the next one follows, or the file is complete.
     */
    public void onFileBlockLoaded() {
        if (mCurrentFile == null) {
            return;
        }
        mOffset += mLastBlockLength;
        mBytesLoaded += mLastBlockLength;
        Log.d("Firmware bytes loaded: " + mBytesLoaded);
        if (mOffset >= mCurrentFile.length) {
            mListener.onFileLoadResult(Result.SUCCESS);
        } else {
            sendNextBlock();
        }
    }

    public void resetProgress() {
        mBytesLoaded = 0;
    }

    public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
        mFirmwareBytes = firmwareBytes;
    }

    public void setLoadFileBlockSize(int blockSize) {
        mBlockSize = blockSize;
    }

    public void setPinPlusReaderDevice(PinPlusReaderDevice pinPlusReaderDevice) {
        mPinPlusReaderDevice = pinPlusReaderDevice;
    }

    /**
     * Sends the file's first block; the reader has been prepared for it.
     */
    public void uploadBinary(int fileIndex) {
        mCurrentFile = mFirmwareBytes.get(fileIndex).getFirmware();
        mOffset = 0;
        sendNextBlock();
    }

    /**
     * Prepares the reader for the file; its answer leads to uploadBinary.
     */
    public void uploadNextFile(int fileIndex) {
        final FirmwareBytes firmwareBytes = mFirmwareBytes.get(fileIndex);
        Log.d("Loading firmware file " + fileIndex + " of " + mFirmwareBytes.size());
        mPinPlusReaderDevice.prepareFileLoad(firmwareBytes.getFirmware().length, firmwareBytes.getSignature());
    }
}
