package com.fenvevo.readerlib.pinplus.comm.exceptions;

/**
 * The Pure Data patch dropped a message (it reported "drop message").
 */
public class YTDroppedMessageException extends Exception {
}
