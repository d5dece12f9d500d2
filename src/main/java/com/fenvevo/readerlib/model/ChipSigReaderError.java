package com.fenvevo.readerlib.model;

/**
 * An error of the Datecs chip reader: 1 the reader failed or is not ready, 2 the reader is
 * stopping, any other code is the reader SDK's own error code.
 */
public class ChipSigReaderError implements ReaderError {

    private final int mErrorCode;

    public ChipSigReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderError{" +
                "mErrorCode=" + mErrorCode +
                '}';
    }
}
