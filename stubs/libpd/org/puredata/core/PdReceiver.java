/*
 * Stand-in for libpd's receiver interface (libpd, the Pure Data audio engine, can't be had here):
 * what the engine hands back to the app from the open patch, print output and messages sent to the
 * subscribed receive names.
 */
package org.puredata.core;

public interface PdReceiver {

    void print(String s);

    void receiveBang(String source);

    void receiveFloat(String source, float x);

    void receiveSymbol(String source, String symbol);

    void receiveList(String source, Object... args);

    void receiveMessage(String source, String symbol, Object... args);
}
