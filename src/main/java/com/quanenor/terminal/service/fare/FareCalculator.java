/*
 * Common contract for taximeter fare engines, implemented here by BasicFareCalculator for
 * WEB_DT_V1 and ZoneFareCalculator for WEB_IMPULSE_V2; callers load a configuration, reset, feed
 * accumulate and read the fare through createInfo.
 */
package com.quanenor.terminal.service.fare;

import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;

/**
 * New type of taximeter calculator should be derived from this interface and all functions should be
 * implemented.
 */
public interface FareCalculator {
	boolean isConfigured();

	/**
	 * The basic calculator adds the third argument to its time units, while the zone calculator
	 * forwards all three unchanged.
	 */
	void accumulate(double distance, int interval, int force);

	void onDistance(double dx);

	void setConfiguration(TaximeterConfiguration updatedConfiguration);

	void setDiscountPercent(int discountPercent, boolean correctPrice);

	TaxiRideState createInfo(boolean isPaused, boolean isManualTransition);

	void reset(boolean isManualTransition);

	TaximeterSetupType getType();

	void selectTariff(int tariffNumber, int zoneNumber, boolean appliedHolidayRate,
					  boolean isManualTransition);

	void addAmount(double amount);

	void stop();
}
