package com.quanenor.terminal.service.taximeter.engine;

import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;

/**
 * Driven by TaximeterReceiver: accumulate once per second while running, getState on each refresh.
 */
public interface TaximeterCalculator {

    /** Returns true when the calculator is ready to start a ride. */
    boolean isReady();

    /**
     * Called on every taximeter tick with the distance travelled, current speed and elapsed seconds.
     */
    void accumulate(double distanceKm, int speedKmh, int seconds);

    /** Builds a TaxiRideState snapshot from the current ride progress. */
    TaxiRideState getState(boolean running, boolean paused);

    /** Resets the ride counters; keepDistanceAndTime true preserves distance/time across resumes. */
    void reset(boolean keepDistanceAndTime);

    /** Overwrites the area minimum price / area surcharge. */
    void setAreaMinPrice(double price);

    void applyConfiguration(TaximeterConfiguration config);

    void setDiscountPercent(int percent, boolean discountWholeFare);

    /**
     * Simple and summary calculators ignore calls whose manual flag differs from the tariff's
     * manual mode.
     */
    void changeRate(int rateIndex, int zoneNumber, boolean isHoliday, boolean manual);

    /** Sets the extra fee of the ride. */
    void addExtraFee(double amount);

    void stop();
}
