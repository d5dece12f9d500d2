package com.quanenor.terminal.service.heartbeat;

import com.quanenor.terminal.service.ConnectionService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a keep-alive every 20 s from its own timer thread, well inside the server's 30 s read
 * timeout. start() while running restarts the period.
 */
public class DefaultHeartbeat implements Heartbeat {
    private static final long PERIOD_MS = 20000L;

    private final ConnectionService service;
    private Timer timer = null;

    public DefaultHeartbeat(ConnectionService service) {
        this.service = service;
    }

    @Override
    public synchronized void start() {
        stop();
        timer = new Timer("Heartbeat");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                service.sendKeepAlive();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
