/*
 * Fare engine for the WEB_IMPULSE_V2 taximeter type that forwards metering, discounts, extras and
 * state to a SummaryCalculator. setConfiguration keeps the web tariff and loads a converted copy
 * into that delegate. The kept copy drives automatic tariff choice and supplies the zone and
 * holiday fields added to createInfo output, so setConfiguration must come before those calls. On
 * an automatic tariff switch, the tariff number is picked from the zone, the holiday flag, Sunday
 * and a configured night window.
 */
package com.quanenor.terminal.service.fare;

import com.quanenor.terminal.service.taximeter.engine.SummaryCalculator;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.types.TaximeterConfigurationWebImpulseV2;

import java.util.Date;

public class ZoneFareCalculator implements FareCalculator {

    SummaryCalculator delegate = new SummaryCalculator();
    TaximeterConfigurationWebImpulseV2 config;


    private boolean isSunday(Date date) {
        return date.getDay() == 0;
    }

    /**
     * Returns a 1-based tariff number. A nonzero first-zone number combined with zone 0 selects
     * tariff 3 or 4, and any other case selects 1 or 2; the higher of each pair applies on
     * holidays, Sundays or at night. An inactive pick falls back to 1, e.g. zone 0 on a Sunday,
     * with a first zone set and tariff 4 inactive, gives 1.
     */
    private int pickTariffIndex(int zoneNumber, boolean assumeHoliday, Date date) {
        boolean std = true;
        if (assumeHoliday || isSunday(date) || isWithinNightWindow(date)) {
            std = false;
        }
        boolean hasZone = true;
        if (zoneNumber == 0) hasZone = false;
        if (config.firstZoneNumber != 0 && !hasZone) {
            if (!std) {
                if (config.tariffs.get(3).active) {
                    return 4;
                }
            } else {
                if (config.tariffs.get(2).active) {
                    return 3;
                }
            }
        } else {
            if (!std) {
                if (config.tariffs.get(1).active) {
                    return 2;
                }
            } else {
                if (config.tariffs.get(0).active) {
                    return 1;
                }
            }
        }
        return 1;
    }

    @Override
    public boolean isConfigured() {
        return delegate.isReady();
    }

    @Override
    public void accumulate(double meters, int timeCount, int intervalSec) {
        delegate.accumulate(meters, timeCount, intervalSec);
    }

    @Override
    public void onDistance(double dx) {
        delegate.setAreaMinPrice(dx);
    }

    @Override
    public TaxiRideState createInfo(boolean isPaused, boolean isManualTransition) {
        var info = delegate.getState(isPaused, isManualTransition);
        // The delivered state carries the first-zone number and the holiday tag name from the web
        // tariff in these two fields.
        info.passengerCount = config.firstZoneNumber;
        info.note = config.holidayTagName;
        return info;
    }

    @Override
    public void reset(boolean isManualTransition) {
        delegate.reset(isManualTransition);
    }

    @Override
    public void setConfiguration(TaximeterConfiguration configuration) {
        config = com.quanenor.terminal.util.FareCalculator.getWebImpulseTariff(configuration);
        String message = "setConfiguration " + config.toString();
        delegate.loadConfiguration(com.quanenor.terminal.util.FareCalculator.convertWebToImpulse(config));
    }

    @Override
    public void setDiscountPercent(int discountPercent, boolean correctPrice) {
        delegate.setDiscountPercent(discountPercent, correctPrice);
    }

    @Override
    public TaximeterSetupType getType() {
        return TaximeterSetupType.WEB_IMPULSE_V2;
    }

    @Override
    public void selectTariff(int tariffNumber, int zoneNumber, boolean appliedHolidayRate, boolean isManualTransition) {
        // A manual transition passes the caller's tariff number through unchanged; otherwise the
        // number is recomputed for the current date.
        if (isManualTransition) {
            delegate.changeRate(tariffNumber, zoneNumber, appliedHolidayRate, isManualTransition);
        } else {
            int index = pickTariffIndex(zoneNumber, appliedHolidayRate, new Date());
            delegate.changeRate(index, zoneNumber, appliedHolidayRate, isManualTransition);
        }
    }

    @Override
    public void addAmount(double amount) {
        delegate.addExtraFee(amount);
    }

    /**
     * Parses the begin and end times as H:MM and compares minutes since midnight, with both bounds
     * inclusive. When the end is earlier than the begin, the window wraps midnight, so 22:00 to
     * 06:00 accepts 23:30 (1410) and 05:00 (300) but not 12:00 (720). A non-numeric part makes the
     * check report false.
     */
    protected boolean isWithinNightWindow(Date timePoint) {
        try {
            boolean acceptable = false;

            int beginHour = Integer.parseInt(config.beginTime.substring(0, config.beginTime.indexOf(":")));
            int beginMinute = Integer.parseInt(config.beginTime.substring(config.beginTime.indexOf(":") + 1));
            int endHour = Integer.parseInt(config.endTime.substring(0, config.endTime.indexOf(":")));
            int endMinute = Integer.parseInt(config.endTime.substring(config.endTime.indexOf(":") + 1));
            int startTime = beginHour * 60 + beginMinute;
            int endTime = endHour * 60 + endMinute;

            int time = timePoint.getHours() * 60 + timePoint.getMinutes();

            if (endTime < startTime) { // Test an interval which goes through the midnight: [23:34 - 00:38]
                if (time >= startTime || time <= endTime) {
                    acceptable = true;
                }
            } else {
                if (time >= startTime && time <= endTime) {
                    acceptable = true;
                }
            }
            return acceptable;
        } catch (NumberFormatException e) {
            // Do nothing, the night mode is not checked.
        }
        return false;
    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
