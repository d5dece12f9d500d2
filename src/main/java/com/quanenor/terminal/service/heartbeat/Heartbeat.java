package com.quanenor.terminal.service.heartbeat;

/**
 * Keeps the server connection alive while the terminal is connected.
 */
public interface Heartbeat {
    void start();

    void stop();
}
