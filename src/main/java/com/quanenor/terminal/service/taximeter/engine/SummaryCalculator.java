/*
 * Runs an impulse meter: the fare grows in whole units of unitPrice, and each unit is earned once
 * enough time or distance charge has built up at the current rate. accumulate counts units and
 * tallies them per rate in a TaximeterSummary. computeTotal prices the units together with the
 * start fare and extra fee, and getState fills the summary and returns the discounted and
 * undiscounted prices. reset opens a ride (new summary, begin time) and stop closes it (end time,
 * counters cleared); the configuration comes through loadConfiguration.
 */
package com.quanenor.terminal.service.taximeter.engine;

import com.quanenor.common.TaximeterSummary;
import com.quanenor.common.TaximeterSummaryRow;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.TariffRate;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfigurationImpulse;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.FareCalculator;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SummaryCalculator implements TaximeterCalculator {

    private ArrayList<TariffRate> tariffRates = new ArrayList<>();

    private double startPrice = 0;
    /**
     * unitDistance and unitPrice come from the configuration's distance and time coefficients;
     * isReady requires both to be non-zero.
     */
    private double unitDistance = 0;
    private double unitPrice = 0;
    private int speedLimit = 0;
    private boolean manualMode = true;

    /**
     * Countdown in price units to the next impulse; charges subtract from it and each impulse adds
     * unitPrice back.
     */
    private double distanceToNextUnit = 0;
    private int elapsedSeconds = 0;
    private double distanceTotal = 0;
    private int unitCount = 0;
    /**
     * Equals startPrice once reset has run and 0 after stop, so the total includes the start price
     * only during a ride.
     */
    private double startFare = 0;
    private double extraFee = 0;
    private TariffRate currentRate = new TariffRate(0, 0);
    private double areaMinPrice = 0.0;
    private int discountPercent = 0;
    private boolean discountWholePrice = true;

    private TaximeterSummary summary = new TaximeterSummary();

    private TariffRate findActiveRate() {

        for (TariffRate r : this.tariffRates) {
            if (r.active) return r;
        }

        return new TariffRate(0, 0);
    }

    /**
     * Applies the percent discount either to the whole price or only to the part above startPrice.
     * Example: total 20, start 5, 10%: whole gives 18.00, partial gives 20 - 1.5 = 18.50, both
     * rounded to cents. A session discount type, when set, takes precedence.
     */
    private double computeDiscountedPrice(DiscountType discountType) {

        double price = computeTotal();

        if (discountType != null) {
            price = DiscountCalculator.applyDiscountType(price, discountType);
        } else {
            if (discountPercent != 0) {

                if (discountWholePrice) {
                    price -= price * ((double) discountPercent / 100.0);
                } else {

                    if (price > 0) {

                        double discount = ((price - startPrice) * ((double) discountPercent / 100.0));
                        price -= discount;
                    }
                }
                price = Math.round((price * 100)) / 100.0;
            }
        }

        return price;
    }

    @Override
    public boolean isReady() {

        // start() refuses to begin until a configuration with non-zero unitDistance and unitPrice
        // is loaded.
        return unitDistance != 0 && unitPrice != 0;
    }

    private double computeTotal() {

        return startFare + extraFee + ((double) unitCount * unitPrice);
    }

    /**
     * Keeps one summary row per rate id; a rate met for the first time gets a row with its prices
     * and zero impulses.
     */
    private TaximeterSummaryRow findOrCreateSummaryRow(TariffRate rate) {

        TaximeterSummaryRow row = null;
        boolean notExists = true;

        for (TaximeterSummaryRow r : summary.getRows()) {

            if (r.getTariffId().equals(rate.rateId)) {

                row = r;
                notExists = false;
            }
        }

        if (notExists) {

            row = new TaximeterSummaryRow();
            row.setTariffId(rate.rateId);
            row.setPricePerHour(rate.hour);
            row.setPricePerKm(rate.tariff);
            row.setImpulses(0);

            summary.getRows().add(row);
        }

        return row;
    }

    private TariffRate findRateByZone(int rateId) {


        for (TariffRate r : this.tariffRates) {
            if (r.rateId == rateId && r.active) {
                return r;
            }
        }

        return findActiveRate();
    }

    @Override
    public void accumulate(double distanceKm, int speedKmh, int seconds) {

        // The row belongs to the rate in force at this tick, so impulses are split by rate after
        // rate changes.
        TaximeterSummaryRow row = findOrCreateSummaryRow(this.currentRate);

        this.elapsedSeconds += seconds;

        // With travel time added, both time and distance are charged every tick. Otherwise only
        // time is charged below speedLimit and only distance at or above it, and distanceTotal
        // grows only when distance is charged.
        if (TerminalSettings.isTaximeterTravelTimeAdded()) {

            distanceToNextUnit -= (currentRate.hour / 3600.0) * (double) seconds;
            distanceToNextUnit -= currentRate.tariff * distanceKm;
            distanceTotal += distanceKm;
        } else if (speedKmh < speedLimit) {

            distanceToNextUnit -= (currentRate.hour / 3600.0) * (double) seconds;
        } else {

            distanceToNextUnit -= currentRate.tariff * distanceKm;
            distanceTotal += distanceKm;
        }

        // Several impulses can fall in one tick. Example: with unitPrice 0.5 and tariff 2 per km,
        // 0.4 km in a tick subtracts 0.8; a countdown of 0.3 drops to -0.5, and two impulses bring
        // it back to 0.5.
        while (distanceToNextUnit <= 0) {

            distanceToNextUnit += unitPrice;
            unitCount++;

            if (row != null) {
                row.setImpulses(row.getImpulses() + 1);
                row.setPrice((double) row.getImpulses() * unitPrice);
            }
        }
    }

    @Override
    public TaxiRideState getState(boolean detailed, boolean waitMode) {

        DiscountType discountType = TaxiState.instance.getDiscount();

        summary.setStartPrice(startPrice);
        summary.setImpulseValue(unitPrice);
        summary.setDistanceInKm(distanceTotal);
        summary.setPriceBeforeDiscount(computeTotal());
        summary.setPrice(computeDiscountedPrice(discountType));

        if (discountType != null) {
            summary.setDiscount(discountType.value);
            // Any discount value type other than 2 is flagged as a percent; with no discount at
            // all the summary's discount is null.
            summary.setDiscountIsPercent(discountType.valueType != 2);
        } else {
            if (discountPercent != 0) {
                summary.setDiscount((double) discountPercent);
                summary.setDiscountIsPercent(true);
            } else {

                summary.setDiscount(null);
            }
        }

        // The state reports areaMinPrice in the position where the simple calculator reports its
        // extra fee.
        return new TaxiRideState(
                detailed,
                waitMode,
                computeDiscountedPrice(discountType),
                distanceTotal,
                elapsedSeconds,
                unitCount,
                currentRate.rateId,
                currentRate,
                areaMinPrice,
                discountPercent,
                discountType,
                computeTotal(), 1, "", summary);
    }

    @Override
    public void reset(boolean keepDistanceAndTime) {

        // On a fresh start the first impulse needs unitPrice × unitDistance of charge and later
        // ones need unitPrice; counters, extra fee and summary restart with a new begin time. On
        // resume all of that is kept.
        if (!keepDistanceAndTime) {
            distanceToNextUnit = unitPrice * unitDistance;
            unitCount = 0;
            distanceTotal = 0;
            elapsedSeconds = 0;
            extraFee = 0;

            summary = new TaximeterSummary();
            summary.setBegin(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));
        }

        // The start fare is set on both paths, so a resumed ride still includes it.
        this.startFare = startPrice;
    }

    @Override
    public void setAreaMinPrice(double price) {

        this.areaMinPrice = price;
    }

    @Override
    public void applyConfiguration(TaximeterConfiguration config) {

        TaximeterConfigurationImpulse c = FareCalculator.getImpulseTariff(config);

        // always load impulse configuration

        loadConfiguration(c);
    }

    @Override
    public void setDiscountPercent(int val, boolean all) {

        this.discountPercent = val;
        this.discountWholePrice = all;
    }

    @Override
    public void changeRate(int rateIndex, int zoneNumber, boolean isHoliday, boolean manual) {

        if (this.manualMode != manual) return;

        TariffRate rate = findRateByZone(rateIndex);

        if (rate.rateId == 0) return;

        this.currentRate = rate;
    }

    @Override
    public void addExtraFee(double fee) {

        String message = "addExtraFee fee=" + fee;

        // Replaces the previous fee rather than adding to it; stop and a fresh reset clear it.
        this.extraFee = fee;
    }

    public void loadConfiguration(TaximeterConfigurationImpulse config) {

        if (config != null) {

            this.startPrice = config.startPrice;
            this.unitDistance = config.distanceCoefficient;
            this.unitPrice = config.timeCoefficient;
            this.speedLimit = config.speedLimit;
            this.tariffRates = config.tariffRates;
            this.manualMode = config.inManualMode;

            // The current rate is replaced by the first active one when it has no tariff or no
            // ride has started, so a reconfiguration during a ride keeps a rate that has a tariff.
            // A null configuration leaves every value as it was.
            if (!this.currentRate.hasTariff() || this.startFare == 0) {

                this.currentRate = findActiveRate();
            }
        }

        String message = "setConfiguration startPrice=" + startPrice + " speedLimit=" + speedLimit + " startPrice=" + startPrice + " c=" + unitDistance + " j=" + unitPrice + " inManualMode=" + manualMode;

        for (TariffRate r : tariffRates) {

            String var = "tariffRate = " + r.toString();
        }
    }

    @Override
    public void stop() {

        // In manual mode the rate returns to the first active one. The summary keeps its end time
        // until the next fresh reset replaces it, while units, fees, distance, time and discount
        // are cleared.
        if (manualMode) {
            this.currentRate = findActiveRate();
        }

        summary.setEnd(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));

        unitCount = 0;
        startFare = 0;
        extraFee = 0;
        distanceTotal = 0;
        elapsedSeconds = 0;

        areaMinPrice = 0;
        discountPercent = 0;
    }
}
