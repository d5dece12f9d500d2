package com.fenvevo.readerlib.pinplus.comm.exceptions;

/**
 * YouTransactorAndroidLib's audio was used before its Pure Data service connected, or after cleanup.
 */
public class YTNotInitializedException extends Exception {
}
