/*
 * Adapts a fare-service FareCalculator to the TaximeterCalculator interface; applyConfiguration
 * chooses it from the tariff type, and every other call is forwarded to it. Until a delegate
 * exists, each forward does nothing, isReady is false and getState returns null, so the receiver
 * neither starts a ride nor publishes state.
 */
package com.quanenor.terminal.service.taximeter.engine;

import com.quanenor.terminal.service.fare.BasicFareCalculator;
import com.quanenor.terminal.service.fare.FareCalculator;
import com.quanenor.terminal.service.fare.ZoneFareCalculator;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;

public class ConfigurableCalculator implements TaximeterCalculator {

    private FareCalculator delegate = null;

    @Override
    public boolean isReady() {
        // Ready only once a delegate exists and reports itself configured, which gates
        // TaximeterReceiver.start().
        return this.delegate != null && this.delegate.isConfigured();
    }

    @Override
    public void accumulate(double distanceKm, int speedKmh, int seconds) {
        if (this.delegate != null) {
            this.delegate.accumulate(distanceKm, speedKmh, seconds);
        }
    }

    @Override
    public TaxiRideState getState(boolean running, boolean paused) {
        if (this.delegate != null) {
            return this.delegate.createInfo(running, paused);
        }

        return null;
    }

    @Override
    public void reset(boolean keepDistanceAndTime) {
        if (this.delegate != null) {
            this.delegate.reset(keepDistanceAndTime);
        }
    }

    @Override
    public void setAreaMinPrice(double price) {
        if (this.delegate != null) {
            // The area minimum price is forwarded through the delegate's onDistance.
            this.delegate.onDistance(price);
        }
    }

    @Override
    public void applyConfiguration(TaximeterConfiguration config) {
        TaximeterConfiguration.TaximeterSetupType type = com.quanenor.terminal.util.FareCalculator.getTariffType(config);

        // A new delegate is made only for WEB_DT_V1 (basic) or WEB_IMPULSE_V2 (zone); any other
        // type leaves the current delegate, if any, in place, and that delegate still receives the
        // configuration.
        if (this.delegate == null || this.delegate.getType() != type) {

            if (type == TaximeterConfiguration.TaximeterSetupType.WEB_DT_V1) {
                this.delegate = new BasicFareCalculator();
            }

            if (type == TaximeterConfiguration.TaximeterSetupType.WEB_IMPULSE_V2) {
                this.delegate = new ZoneFareCalculator();
            }
        }

        if (this.delegate != null) {
            this.delegate.setConfiguration(config);
        } else {
            String message = "Unknown configuration type:" + type;
        }
    }

    @Override
    public void setDiscountPercent(int val, boolean all) {

        if (this.delegate != null) {
            this.delegate.setDiscountPercent(val, all);
        }
    }

    @Override
    public void changeRate(int rateIndex, int zoneNumber, boolean isHoliday, boolean manual) {

        if (this.delegate != null) {
            this.delegate.selectTariff(rateIndex, zoneNumber, isHoliday, manual);
        }

    }

    @Override
    public void addExtraFee(double amount) {

        if (this.delegate != null) {
            this.delegate.addAmount(amount);
        }
    }

    @Override
    public void stop() {

        if (this.delegate != null) {
            this.delegate.stop();
        }
    }
}
