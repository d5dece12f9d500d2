package com.quanenor.terminal.service;

import com.quanenor.terminal.service.taximeter.TaximeterReceiver;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.util.FareCalculator;

import app.session.TaxiState;

/**
 * Runs, for the lifetime of the service, the receivers that turn terminal broadcasts into alerts
 * (TerminalReceiver), keep the monthly statistics (StatisticsReceiver) and sum the bonus
 * distance (DistanceTracker) and run the taximeter (TaximeterReceiver). Created on the main thread, so their handlers run there.
 */
public class ServiceMonitor {
    private final TerminalReceiver terminalReceiver;
    private final StatisticsReceiver statisticsReceiver;
    private final DistanceTracker distanceTracker = new DistanceTracker();
    private final TaximeterReceiver taximeterReceiver;
    private boolean started = false;

    public ServiceMonitor(ConnectionService service) {
        terminalReceiver = new TerminalReceiver(service);
        statisticsReceiver = new StatisticsReceiver(service);
        taximeterReceiver = new TaximeterReceiver(service);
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
        taximeterReceiver.registerReceivers();
        taximeterReceiver.setTaximeterType(FareCalculator.getTariffType(TaxiState.instance.getTaximeterConfiguration()) == TaximeterSetupType.IMPULSE ? 1 : 3);
        taximeterReceiver.startRecalcTask();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        taximeterReceiver.stopRecalcTask();
        taximeterReceiver.stop();
        taximeterReceiver.unregisterReceivers();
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
