/*
 * Prices a ride as a start price plus distance and time charges at the current tariff rate, with
 * no impulse counting. accumulate adds each tick's kilometres and seconds, and getState computes
 * discounted and undiscounted prices from those totals. changeRate and applyConfiguration pick the
 * rate used. stop clears the ride but keeps the configuration, and reset on resume keeps the
 * totals.
 */
package com.quanenor.terminal.service.taximeter.engine;

import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.TariffRate;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfigurationImpulse;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.FareCalculator;

import app.session.TaxiState;

import java.util.ArrayList;

// Calculator without a ride summary

public class SimpleCalculator implements TaximeterCalculator {

    private ArrayList<TariffRate> tariffRates = new ArrayList<>();

    private double startPrice = 0;
    private boolean manualMode = true;
    private int elapsedSeconds = 0;
    private double distance = 0.0;
    private int tripCount = 0;
    private double minimumPrice = 0;
    /**
     * Starts as a placeholder rate; applyConfiguration swaps in the first active rate as long as
     * this one has no tariff.
     */
    private TariffRate currentRate = new TariffRate(0, 0);
    private double extraFee = 0;
    private int discountPercent = 0;

    private TariffRate findActiveRate() {

        for (TariffRate r : this.tariffRates) {
            if (r.active) return r;
        }

        return new TariffRate(0, 0);
    }

    /**
     * Returns 0 unless the ride is running or paused. Example: start price 5, 2 km at tariff 3 and
     * 600 s at hour 36 give 5 + 6 + 6 = 17; a 10% discount makes 15.30, rounded to cents, and the
     * result never falls below minimumPrice. A session discount type, when set, replaces the
     * percent discount.
     */
    private double computeDiscountedPrice(boolean detailed, boolean waitMode, DiscountType discountType) {

        if (!detailed && !waitMode) return 0;

        double price = startPrice + distance * currentRate.tariff + currentRate.hour / 3600.0 * (double) elapsedSeconds;

        if (discountType != null) {
            price = DiscountCalculator.applyDiscountType(price, discountType);
        } else {
            if (discountPercent != 0) {
                price = Math.round((price - price * (discountPercent / 100.0)) * 100) / 100.0;
            }
        }

        return Math.max(price, minimumPrice);
    }

    private double computeUndiscountedPrice(boolean detailed, boolean waitMode) {

        if (!detailed && !waitMode) return 0;
        return Math.max(startPrice + distance * currentRate.tariff + currentRate.hour / 3600.0 * (double) elapsedSeconds, minimumPrice);
    }

    /**
     * Returns the active rate with this id, or else the first active rate, so an unknown id
     * selects that rate rather than failing.
     */
    private TariffRate findRateByZone(int rateId) {


        for (TariffRate r : this.tariffRates) {
            if (r.rateId == rateId && r.active) {
                return r;
            }
        }

        return findActiveRate();
    }

    @Override
    public boolean isReady() {

        // Always ready, so this calculator never blocks TaximeterReceiver.start().
        return true;
    }

    @Override
    public void accumulate(double distanceKm, int speedKmh, int seconds) {

        this.elapsedSeconds += seconds;
        this.distance += distanceKm;
        // tripCount counts ticks, one per accumulate call, and is reported in the state.
        ++tripCount;
    }

    @Override
    public TaxiRideState getState(boolean detailed, boolean waitMode) {

        DiscountType discountType = TaxiState.instance.getDiscount();

        return new TaxiRideState(
                detailed,
                waitMode,
                computeDiscountedPrice(detailed, waitMode, discountType),
                distance,
                elapsedSeconds,
                tripCount,
                currentRate.rateId,
                currentRate,
                extraFee,
                discountPercent,
                discountType,
                computeUndiscountedPrice(detailed, waitMode), 1, "", null);
    }

    @Override
    public void reset(boolean keepDistanceAndTime) {

        // true on resume from pause, so the counters carry over; a fresh start zeroes them.
        if (!keepDistanceAndTime) {

            tripCount = 0;
            distance = 0.0;
            elapsedSeconds = 0;
        }
    }

    @Override
    public void setAreaMinPrice(double price) {

        // The area minimum price is stored as extraFee and reported in the state; addExtraFee
        // below has no effect here.
        this.extraFee = price;
    }

    @Override
    public void applyConfiguration(TaximeterConfiguration config) {

        TaximeterConfigurationImpulse c = FareCalculator.getImpulseTariff(config);

        this.startPrice = c.startPrice;
        this.tariffRates = c.tariffRates;
        this.manualMode = c.inManualMode;
        this.minimumPrice = c.minPrice;

        // A rate chosen earlier survives a reconfiguration only if it has a tariff.
        if (!this.currentRate.hasTariff()) {

            this.currentRate = findActiveRate();
        }

        String message = "setConfiguration startPrice=" + startPrice + " inManualMode=" + manualMode;

        for (TariffRate r : tariffRates) {

            String var = "setConfiguration tariffRate = " + r.toString();
        }
    }

    @Override
    public void setDiscountPercent(int val, boolean all) {

        this.discountPercent = val;
    }

    @Override
    public void changeRate(int rateIndex, int zoneNumber, boolean isHoliday, boolean manual) {

        // A rate change is taken only when its manual flag matches the configured mode, and a
        // resolved rate with id 0 is ignored.
        if (this.manualMode != manual) return;

        TariffRate rate = findRateByZone(rateIndex);

        if (rate.rateId == 0) return;

        this.currentRate = rate;
    }

    @Override
    public void addExtraFee(double amount) {

        // simple calculator does not support extra fees
    }

    @Override
    public void stop() {

        // In manual mode the rate returns to the first active one; counters, fee and discount
        // clear while the configuration stays.
        if (this.manualMode) {

            this.currentRate = findActiveRate();
        }

        tripCount = 0;
        distance = 0.0;
        elapsedSeconds = 0;
        extraFee = 0;
        discountPercent = 0;
    }
}
