package com.quanenor.terminal.service;

/**
 * Started on every Connected state and stopped by disconnect(). The connection classes already
 * watch the link themselves (read timeout, switch to the backup host, reconnect), so there is
 * nothing left for it to do while started.
 */
public class ConnectionWatchdog {

    public void start() {
    }

    public void stop() {
    }
}
