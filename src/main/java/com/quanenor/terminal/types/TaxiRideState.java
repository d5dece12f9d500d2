/*
 * Holds a snapshot of a taximeter ride: run and pause flags, the accumulated price, distance and
 * charges, tariff zone values, the current rate and an optional summary. Every field is public and
 * mutable, so callers either fill the fields directly or pass them all through the full
 * constructor. The distance is kept in kilometers and converted on request.
 */
package com.quanenor.terminal.types;

import com.quanenor.common.TaximeterSummary;

/**
 * Current taximeter state.
 */

public class TaxiRideState {

    public boolean isRunning = false;
    public boolean isPaused = false;
    public double price = 0;
    public double distanceKm = 0; // distance in kilometers
    public int tariffZone = 0;
    public int zoneNumber = 0;
    public int zoneCount = 0;
    public TariffRate currentRate = null;
    public double extraCharge = 0;
    public int repeatCount = 0;
    public DiscountType discount = null;
    public double waitingCharge = 0;
    public int passengerCount = 0;
    public String note = "";
    public TaximeterSummary summary = null;

    public TaxiRideState() {

    }

    /**
     * Arguments follow the field order. Passing a null note replaces the default empty string with
     * null.
     */
    public TaxiRideState(boolean isRunning, boolean isPaused, double price, double distanceKm, int tariffZone, int zoneNumber, int zoneCount, TariffRate currentRate, double extraCharge, int repeatCount, DiscountType discount, double waitingCharge, int passengerCount, String note, TaximeterSummary summary) {
        this.isRunning = isRunning;
        this.isPaused = isPaused;
        this.price = price;
        this.distanceKm = distanceKm;
        this.tariffZone = tariffZone;
        this.zoneNumber = zoneNumber;
        this.zoneCount = zoneCount;
        this.currentRate = currentRate;
        this.extraCharge = extraCharge;
        this.repeatCount = repeatCount;
        this.discount = discount;
        this.waitingCharge = waitingCharge;
        this.passengerCount = passengerCount;
        this.note = note;
        this.summary = summary;
    }

    /**
     * Returns the distance in meters (saved in kilometers).
     *
     * @return distance in meters
     */
    public double getDistanceInMeters() {
        // A distanceKm of 2.5 gives 2500.0 m.
        return distanceKm * 1000;
    }

    public boolean isActive() {
        // A paused ride still counts as active; the ride is inactive only when both flags are
        // false.
        return isRunning || isPaused;
    }

    /**
     * Doubles are compared with exact equality, so 10.0 and 10.000000001 differ. extraCharge,
     * discount, passengerCount, note and summary are not compared, so two states that differ only
     * in those fields are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {

            return false;

        }
        if (obj == this) {

            return true;

        }
        if (!(obj instanceof TaxiRideState)) {

            return false;

        }

        if (this.isRunning != ((TaxiRideState) obj).isRunning) {
            return false;
        }
        if (this.isPaused != ((TaxiRideState) obj).isPaused) {
            return false;
        }
        if (price != ((TaxiRideState) obj).price) {
            return false;
        }
        if (waitingCharge != ((TaxiRideState) obj).waitingCharge) {
            return false;
        }
        if (distanceKm != ((TaxiRideState) obj).distanceKm) {
            return false;
        }
        if (tariffZone != ((TaxiRideState) obj).tariffZone) {
            return false;
        }
        if (zoneNumber != ((TaxiRideState) obj).zoneNumber) {
            return false;
        }
        if (zoneCount != ((TaxiRideState) obj).zoneCount) {
            return false;
        }
        if (repeatCount != ((TaxiRideState) obj).repeatCount) {
            return false;
        }
        // If exactly one of the two rates is null, the states are unequal. If both are null, the
        // comparison moves on to the next check.
        if ((currentRate != null && ((TaxiRideState) obj).currentRate == null) || (currentRate == null && ((TaxiRideState) obj).currentRate != null)) {
            return false;
        }
        // When both rates are present, the result depends on TariffRate.equals.
        if (currentRate != null && ((TaxiRideState) obj).currentRate != null && !currentRate.equals(((TaxiRideState) obj).currentRate)) {
            return false;
        }

        return true;
    }
}
