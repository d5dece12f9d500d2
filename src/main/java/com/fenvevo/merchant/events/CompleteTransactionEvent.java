/*
 * Carries the end of a card transaction as a value that never changes after construction. The
 * status is always passed in and the transaction id may be null. The server's result text, error
 * message and error code are filled only when the end came with an answer. The short constructor
 * delegates to the full one, so every instance goes through the same assignments.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;

/**
 * A card transaction ended. The transaction id may be null; the result and error fields are set
 * when the end came with a server answer.
 */
public class CompleteTransactionEvent {
    private final String mTransactionId;
    private final TransactionStatus mStatus;
    private final String mResultString;
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Used when there is no server answer, so the result and error message become null and the
     * error code 0.
     */
    public CompleteTransactionEvent(String transactionId, TransactionStatus status) {
        this(transactionId, status, null, null, 0);
    }

    public CompleteTransactionEvent(String transactionId, TransactionStatus status, String resultString,
                                    String errorMessage, int errorCode) {
        mTransactionId = transactionId;
        mStatus = status;
        mResultString = resultString;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getResultString() {
        return mResultString;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    @Override
    public String toString() {
        // Leaves out the result string, so the text shows the id, status and error but not the
        // answer's JSON.
        return "CompleteTransactionEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mStatus=" + mStatus +
                ", mErrorMessage='" + mErrorMessage + '\'' +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}
