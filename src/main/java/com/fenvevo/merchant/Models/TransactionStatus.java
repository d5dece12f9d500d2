package com.fenvevo.merchant.Models;

/**
 * How a card transaction ended. The code is the number the back end uses for a transaction's
 * status, e.g. in the last transaction it reports.
 */
public enum TransactionStatus {
    UNKNOWN(0),
    SUCCESSFUL(1),
    FAILED(2),
    CANCELLED_IN_APP(3),
    READER_ERROR(4),
    UNEXPECTED_RESPONSE(5),
    SERVER_CONNECTION_LOST(6);

    private final int mCode;

    TransactionStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
