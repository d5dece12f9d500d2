/*
 * Drives a taximeter from app broadcasts. onReceive routes intents for start, pause, stop, tariff,
 * rate, discount and fee changes to a pluggable TaximeterCalculator, which setTaximeterType
 * creates. While a ride runs, a one-second location task reads the session location, turns the
 * step from the previous fix into kilometres and feeds it to the calculator. A separate one-second
 * recalc task, started by the owner, copies the calculator's state into the shared TaxiState
 * session and broadcasts only when that state changed. registerReceivers must be called before any
 * intent arrives, and setTaximeterType must run before start() can do anything, since start needs
 * a calculator.
 */
package com.quanenor.terminal.service.taximeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.taximeter.engine.ConfigurableCalculator;
import com.quanenor.terminal.service.taximeter.engine.SimpleCalculator;
import com.quanenor.terminal.service.taximeter.engine.SummaryCalculator;
import com.quanenor.terminal.service.taximeter.engine.TaximeterCalculator;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.util.FareCalculator;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class TaximeterReceiver extends BroadcastReceiver {

    /**
     * Sends the data-changed and status broadcasts that refreshState emits.
     */
    private final TerminalBroadcaster alarm;
    /**
     * Both handlers use the no-argument constructor, so their tasks run on the looper of the
     * thread that constructed this receiver; that thread must have a looper.
     */
    private final Handler locationHandler = new Handler();
    /**
     * Non-null only while location ticks are scheduled; startLocationTask checks it so that it
     * never schedules a second chain.
     */
    private Runnable locationTask = null;
    private final Handler recalcHandler = new Handler();
    private Runnable recalcTask = null;
    private final Context context;
    /**
     * lastLocation is the latest fix and previousLocation is the one the next distance step is
     * measured from; start sets both to the session location.
     */
    private Location lastLocation = null;
    private Location previousLocation = null;
    /**
     * running and paused are never both true: start sets running, pause moves running to paused,
     * and stop clears both. paused also tells start to keep the counters on resume.
     */
    private boolean running = false;
    private boolean paused = false;
    private TaximeterCalculator calculator = null;
    /**
     * Code of the current calculator (1 summary, 2 simple, 3 configurable); setTaximeterType
     * compares it so that a calculator of the same kind is not replaced.
     */
    private int taximeterType;

    public TaximeterReceiver(Context context) {
        this.context = context;
        alarm = new TerminalBroadcaster(context);
        // Seeds the session from the idle flags without broadcasting; with no calculator yet, the
        // state holds only isRunning and isPaused, both false.
        refreshState(false);
    }

    private void stopLocationTask() {

        if (locationTask != null) {

            locationHandler.removeCallbacks(locationTask);
            locationTask = null;
        }
    }

    /**
     * Publishes the current ride state to the TaxiState session. Nothing is written when the
     * calculator returns null or the session holds no previous state, and an unchanged state is
     * skipped, so the one-second recalc task broadcasts only on real changes. sendMessage false
     * updates the session silently.
     */
    private void refreshState(boolean sendMessage) {

        TaxiRideState newState = new TaxiRideState();

        if (calculator == null) {

            newState.isRunning = running;
            newState.isPaused = paused;
        } else {

            newState = calculator.getState(running, paused);
        }

        TaxiRideState oldState = TaxiState.instance.getTaximeter();

        if (newState != null && oldState != null && !newState.equals(oldState)) {

            TaxiState.instance.setTaximeter(newState);

            TaxiState.instance.setPriceBeforeDiscount(newState.waitingCharge);
            TaxiState.instance.setPrice(newState.price);
            TaxiState.instance.setDistanceMeters(newState.getDistanceInMeters());
            TaxiState.instance.setPickupIndex(newState.tariffZone);

            if (sendMessage) {
                alarm.notifyTaximeterDataChanged();
            }

            // Status broadcasts mark transitions only: true when the meter goes from idle to
            // running or paused, false when it goes back to idle; a move between running and
            // paused sends none.
            if (newState.isRunning || newState.isPaused) {

                if (!(oldState.isPaused || oldState.isRunning)) {

                    if (sendMessage) {
                        alarm.notifyTaximeterStatus(true);
                    }
                }
            } else if ((oldState.isPaused || oldState.isRunning)) {

                if (sendMessage) {
                    alarm.notifyTaximeterStatus(false);
                }
            }
        }
    }

    /**
     * Extra fees are accepted only during a running or paused ride; otherwise the error message
     * resource is shown and the calculator is untouched.
     */
    private void addExtraFee(double fee) {

        if (calculator != null && (running || paused)) {

            calculator.addExtraFee(fee);
            MyApplication.getInstance().showSuccessRes(R.string.taximeter_extra_fee_added);
        } else {

            MyApplication.getInstance().showErrorRes(R.string.taximeter_extra_fee_error);
        }
    }

    // Great-circle distance in kilometres; 0 when a point is missing or unset
    private double distanceBetween(Location point1, Location point2) {

        // A coordinate of exactly 0.0 counts as no fix, so a step to or from such a point adds no
        // distance.
        if (point1 == null || point2 == null || point1.getLatitude() == 0.0 || point1.getLongitude() == 0.0 || point2.getLatitude() == 0.0 || point2.getLongitude() == 0.0) {

            return 0;
        }

        if (point1.getLatitude() == point2.getLatitude() && point1.getLongitude() == point2.getLongitude()) {
            return (double) 0;
        } else {
            double theta = point1.getLongitude() - point2.getLongitude();
            // The spherical law of cosines gives the central angle. For points 0.01° of latitude
            // apart the angle is 0.01°, which is 0.6 nautical miles at 60 per degree, 0.691
            // statute miles after the 1.1515 factor, and about 1.112 km.
            double dist = Math.acos(Math.sin(toRadians(point1.getLatitude())) * Math.sin(toRadians(point2.getLatitude())) + Math.cos(toRadians(point1.getLatitude())) * Math.cos(toRadians(point2.getLatitude())) * Math.cos(toRadians(theta)));
            dist = toDegrees(dist);
            // mile
            dist = dist * 60 * 1.1515;
            // km
            dist = dist * 1.609344;

            // acos returns NaN when rounding pushes its argument just past 1 for nearly equal
            // points; such a step counts as 0 km.
            return Double.isNaN(dist) ? 0.0 : dist;
        }
    }

    private int currentSpeedKmh() {

        if (lastLocation == null) {
            return 0;
        }

        // Location speed is in metres per second; multiplying by 3.6 gives km/h, truncated, so 10
        // m/s yields 36.
        double speed = (double) lastLocation.getSpeed();

        return (int) (speed * 3.6);
    }

    private void pause() {

        // Only a running ride can be paused; the location ticks stop, so no distance or time
        // accrues until start resumes the ride.
        if (!running) return;

        running = false;
        paused = true;

        stopLocationTask();
    }

    /**
     * Pushes the session's tariff configuration into the calculator and republishes the state with
     * a broadcast; with no calculator it does nothing.
     */
    private void applyTariffConfiguration() {

        if (calculator != null) {

            TaximeterConfiguration config = TaxiState.instance.getTaximeterConfiguration();

            String message = "setConfiguration: " + config.toString();

            calculator.applyConfiguration(config);
            refreshState(true);
        }
    }

    private void setDiscountPercent(int val, boolean all) {

        String message = "setDiscountPercent val " + val + " all " + all;

        if (calculator != null) {

            calculator.setDiscountPercent(val, all);
        }
    }

    private void setAreaMinPrice(double fee) {

        if (calculator != null) {

            calculator.setAreaMinPrice(fee);
        }
    }

    private void changeRateIndex(int rateIndex, int zoneNumber, boolean isHoliday, boolean manual) {

        if (calculator != null) {

            calculator.changeRate(rateIndex, zoneNumber, isHoliday, manual);
        }
    }

    /**
     * Refuses to start without a ready calculator or while already running. Resuming from pause
     * passes true to reset so distance and time carry over, while a fresh start clears them. Both
     * location fields are set to the current fix so the first tick measures only movement after
     * the start.
     */
    private void start() {

        if (calculator == null || running || !calculator.isReady()) return;

        calculator.reset(paused);

        previousLocation = lastLocation = TaxiState.instance.getLocation();

        running = true;
        paused = false;
        startLocationTask();
    }

    private void startLocationTask() {

        if (locationTask != null) {
            return;
        }

        // Each tick credits the calculator with the step since the previous fix, the current speed
        // and one second, then reschedules itself one second later until stopLocationTask removes
        // it.
        locationTask = new Runnable() {

            @Override
            public void run() {

                lastLocation = TaxiState.instance.getLocation();
                double distance = distanceBetween(previousLocation, lastLocation);
                previousLocation = lastLocation;

                if (calculator != null) {
                    calculator.accumulate(distance, currentSpeedKmh(), 1);
                }

                locationHandler.postDelayed(this, 1000);
            }
        };

        locationHandler.postDelayed(locationTask, 1000);
    }

    /**
     * Stops the periodic state publishing started by startRecalcTask.
     */
    public void stopRecalcTask() {

        if (recalcTask != null) {

            recalcHandler.removeCallbacks(recalcTask);
            recalcTask = null;
        }
    }

    public void unregisterReceivers() {

        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The area minimum price branch stands outside the else-if chain; since each intent has
        // one action, at most one branch still runs.
        if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_AREA_MIN_PRICE_CHANGED")) {

            Bundle bundle = intent.getExtras();
            double fee = bundle.getDouble("taximeterAreaMinPrice");
            setAreaMinPrice(fee);
        }

        if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_ADD_EXTRA_FEE")) {

            Bundle bundle = intent.getExtras();
            double fee = bundle.getDouble("fee");
            addExtraFee(fee);
        } else if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_CONFIGURATION_UPDATED")) {

            // the engine the tariff's type names (impulses: 1, the others: 3), then the tariff; a tariff of no
            // known type (none after an order) names none, and the engine keeps its tariff and ride
            TaximeterSetupType type = FareCalculator.getTariffType(TaxiState.instance.getTaximeterConfiguration());
            if (type != TaximeterSetupType.UNKNOWN) {
                setTaximeterType(type == TaximeterSetupType.IMPULSE ? 1 : 3);
            }
        } else if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_RATE_INDEX_CHANGED")) {

            changeRateIndex(intent.getExtras().getInt("rateIndex"), intent.getExtras().getInt("zoneNumber"), intent.getExtras().getBoolean("isHoliday"), intent.getExtras().getBoolean("manual"));
        } else if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_ACTION")) {

            // Action codes: 0 starts or resumes, 1 pauses, 2 stops; other values are ignored.
            switch (intent.getExtras().getInt("taximeterAction")) {

                case 0:
                    start();
                    break;
                case 1:
                    pause();
                    break;
                case 2:
                    stop();
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {

            int state = intent.getExtras().getInt("state");

            // Any terminal state other than 0, 3 or 4 ends the ride.
            if (state != 4 && state != 3 && state != 0) {
                stop();
            }
        } else if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_DISCOUNT")) {

            setDiscountPercent(intent.getExtras().getInt("discountPercent"), intent.getExtras().getBoolean("discouteWholePrice"));
        }
    }

    /**
     * The same receiver instance is registered once per action; unregisterReceivers removes this
     * instance from all of them in one call.
     */
    public void registerReceivers() {

        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_CONFIGURATION_UPDATED"));
        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_RATE_INDEX_CHANGED"));
        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_AREA_MIN_PRICE_CHANGED"));
        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_ADD_EXTRA_FEE"));
        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_ACTION"));
        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TAXIMETER_DISCOUNT"));


        registerAppReceiver(new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"));
    }

    private void registerAppReceiver(IntentFilter filter) {

        // From Android 13 on, an export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    /**
     * Creates a new calculator only when there is none or the type code changes, which discards
     * the old ride counters. Unknown codes fall back to the summary calculator and record 1. The
     * configuration is applied in every case, which also publishes the state with a broadcast.
     */
    public void setTaximeterType(int type) {

        String message = "setTaximeterType: " + type;

        if (calculator == null || taximeterType != type) {

            switch (type) {
                case 1:
                    this.calculator = new SummaryCalculator();
                    taximeterType = 1;
                    break;
                case 2:
                    this.calculator = new SimpleCalculator();
                    taximeterType = 2;
                    break;
                case 3:
                    this.calculator = new ConfigurableCalculator();
                    taximeterType = 3;
                    break;
                default:
                    this.calculator = new SummaryCalculator();
                    taximeterType = 1;
            }
        }

        applyTariffConfiguration();
    }

    /**
     * Publishes the state with broadcasts once a second; a second call while the task is scheduled
     * is ignored.
     */
    public void startRecalcTask() {

        if (recalcTask != null) {

            return;
        }

        recalcTask = new Runnable() {

            @Override
            public void run() {

                refreshState(true);
                recalcHandler.postDelayed(this, 1000);
            }
        };

        recalcHandler.postDelayed(recalcTask, 1000);
    }

    /**
     * Ends the ride from any state: ticks stop, the calculator clears its counters and both flags
     * drop. If the recalc task is running, its next tick publishes the idle state and, if the
     * meter was active, the status-false broadcast.
     */
    public void stop() {

        stopLocationTask();

        if (calculator != null) {
            calculator.stop();
        }

        running = false;
        paused = false;
    }

    private double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    private double toDegrees(double rad) {
        return rad * 180.0 / Math.PI;
    }
}
