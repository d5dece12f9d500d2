package com.fenvevo.readerlib.pinplus.comm.exceptions;

/**
 * The Pure Data patch got an empty message (it reported "empty message").
 */
public class YTEmptyMessageException extends Exception {
}
