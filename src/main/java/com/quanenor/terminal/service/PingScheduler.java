package com.quanenor.terminal.service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a ping to the server once a minute while connected, from its own timer thread.
 */
public class PingScheduler {
    private static final long PERIOD_MS = 60000L;

    private final ConnectionService service;
    private Timer timer = null;

    public PingScheduler(ConnectionService service) {
        this.service = service;
    }

    public synchronized void start() {
        stop();
        timer = new Timer("PingScheduler");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                service.sendPing();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
