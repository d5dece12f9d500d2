package com.fenvevo.merchant.helpers;

/**
 * Why a card transaction is cancelled; sent to the server with the cancel request.
 */
public enum EmvCancelReason {
    CANCELLATION_BY_USER,
    CANCELLATION_APP_IN_BACKGROUND,
    CANCELLATION_BACK_BUTTON_PRESSED,
    READER_NOT_RESPOND,
    READER_UNPLUGGED
}
