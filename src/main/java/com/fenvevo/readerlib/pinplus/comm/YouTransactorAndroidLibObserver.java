package com.fenvevo.readerlib.pinplus.comm;

/**
 * Receives YouTransactorAndroidLib's events: the Pure Data patch is ready, a message was sent or
 * received (decoded bytes), or an error (a dropped or empty message, an undecodable symbol).
 */
public interface YouTransactorAndroidLibObserver {

    void onLibReady();

    void onReceive(byte[] buffer);

    void onMessageSent(String message);

    void onError(Exception e);
}
