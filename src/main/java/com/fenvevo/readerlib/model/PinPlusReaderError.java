package com.fenvevo.readerlib.model;

/**
 * Errors of a PIN+ reader: the status byte of its answer (the frame is in pinplus.util.Utils),
 * and the failures the library itself sees on the link.
 */
public enum PinPlusReaderError implements ReaderError {
    NOT_ALLOWED(0x01),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(0x02),
    INVALID_COMMAND(0x03),
    TIMEOUT(0x04),
    // Not sent by the reader: the library's own view of the link
    NO_RESPONSE(0x100),
    COMMUNICATION_ERROR(0x101),
    PARSE_ERROR(0x102),
    UNKNOWN(0x1FF);

    private final int mErrorCode;

    PinPlusReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Maps a non-zero status byte of an answer to its error, UNKNOWN for a status not listed.
     */
    public static PinPlusReaderError fromStatus(int status) {
        for (PinPlusReaderError error : values()) {
            if (error.mErrorCode == status) {
                return error;
            }
        }
        return UNKNOWN;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
