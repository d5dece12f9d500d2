package com.quanenor.terminal.service;

/**
 * Runs, for the lifetime of the service, the receivers that turn terminal broadcasts into alerts
 * (TerminalReceiver), keep the monthly statistics (StatisticsReceiver) and sum the bonus
 * distance (DistanceTracker). Created on the main thread, so their handlers run there.
 */
public class ServiceMonitor {
    private final TerminalReceiver terminalReceiver;
    private final StatisticsReceiver statisticsReceiver;
    private final DistanceTracker distanceTracker = new DistanceTracker();
    private boolean started = false;

    public ServiceMonitor(ConnectionService service) {
        terminalReceiver = new TerminalReceiver(service);
        statisticsReceiver = new StatisticsReceiver(service);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        terminalReceiver.register();
        statisticsReceiver.register();
        statisticsReceiver.startTracking();
        distanceTracker.start();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        distanceTracker.stop();
        statisticsReceiver.stopTracking();
        statisticsReceiver.unregister();
        terminalReceiver.cancelTasks();
        terminalReceiver.unregister();
    }

    /**
     * Checks the GPS signal once the connection is up, so a missing fix is reported.
     */
    public void onConnected() {
        if (started) {
            terminalReceiver.checkGps();
        }
    }

    /**
     * An intended disconnect stops the repeating no-connection and no-GPS alerts.
     */
    public void onDisconnected() {
        if (started) {
            terminalReceiver.cancelTasks();
        }
    }
}
