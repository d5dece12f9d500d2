/*
 * Computes a step-tariff fare. reset sets the starting price to the first tariff row's charge.
 * Each accumulate call then adds time units and distance until the current row's distance or time
 * limit is reached, moves to the next row and adds that row's charge. setConfiguration must run
 * before reset or accumulate, since both walk tariff.rows. createInfo reports both the raw and the
 * discounted price. A reset with a manual transition keeps the running totals, while stop clears
 * them and the percentage too.
 */
package com.quanenor.terminal.service.fare;

import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.types.TaximeterConfigurationWebDtV1;
import com.quanenor.terminal.types.TaximeterConfigurationWebDtV1.WebDtRow;
import com.quanenor.terminal.util.DiscountCalculator;

import app.session.TaxiState;

/**
 * Calculator for the WEB_DT_V1 taximeter type: the price grows by the charge of the next
 * tariff row once the distance or the time of the current row is reached.
 */
public class BasicFareCalculator implements FareCalculator {

	private int units = 0;
	private double distance = 0;
	private double price = 0;
	private int discountPercent = 0;

	// Variables for calculating the fare
	private int stepIndex = 0;
	/**
	 * Counters for the current row only; they restart at zero each time stepIndex advances.
	 */
	private int stepUnits = 0;
	private double stepDistance = 0;

	// Tariff configuration with the rows of price steps
	TaximeterConfigurationWebDtV1 tariff;



	/**
	 * A session discount object takes precedence over discountPercent; the percentage path rounds
	 * to cents, e.g. 25.00 at 10% gives 22.50.
	 */
	private double calculatePrice(DiscountType discount) {
		double finalPrice = getPrice();
		if (discount != null) {
			finalPrice = DiscountCalculator.applyDiscountType(finalPrice, discount);
		} else if (discountPercent != 0) {
			finalPrice -= (double) discountPercent/100*finalPrice;
			finalPrice = (double) Math.round((finalPrice)*100)/100;
		}
		return finalPrice;
	}

	private double getPrice() {
		return price;
	}

	/**
	 * Maps a step number to a row by subtracting each row's repeat count until the result goes
	 * negative; a negative repeat makes that row cover every later step. With repeats 1, 2, -1,
	 * step 0 gives row 0, steps 1 and 2 give row 1, and step 3 onward gives row 2. Returns null
	 * once the step number runs past rows whose repeats are all finite.
	 */
	private WebDtRow getDtStep(int number) {
		int index = number;
		for (WebDtRow step : tariff.rows) {
			if (step.repeat < 0) {
				return step;
			}
			index -= step.repeat;
			if (index < 0) {
				return step;
			}
		}
		return null;
	}

	@Override
	public boolean isConfigured() {
		return tariff != null && !tariff.rows.isEmpty();
	}

    /**
     * Accumulates the distance and the time units and moves to the next tariff row once the
     * distance or the time of the current row is reached.
     */
	@Override
	public void accumulate(double km, int timeCount, int force) {
		units += force;
		stepUnits += force;
		// Distance counts only when timeCount exceeds 5, while time units always count.
		if (timeCount > 5) {
			distance += km;
			stepDistance += km;
		}

		WebDtRow step = getDtStep(stepIndex);
		// Reaching either limit is enough to advance, and at most one step is taken per call.
		if (step == null || (stepDistance < step.distance && stepUnits < step.time)) {
			return;
		}
		String message = "increment with: " + step.toString();

		stepIndex++;
		stepUnits = 0;
		stepDistance = 0;
		step = getDtStep(stepIndex);
		if (step != null) {
			price += step.charge;
		}

		message = "increment: " + stepIndex + " price: " + price;
	}

	@Override
	public void onDistance(double dx) {
	}

	@Override
	public TaxiRideState createInfo(boolean isPaused, boolean isManualTransition) {
		DiscountType discount = TaxiState.instance.getDiscount();
		return new TaxiRideState(isPaused, isManualTransition,
				calculatePrice(discount), distance, units, stepIndex, 1, null, 0.0,
				discountPercent, discount, getPrice(), 0, "", null);
	}

	@Override
	public void reset(boolean isManualTransition) {
		if (isManualTransition) {
			return;
		}
		units = 0;
		distance = 0;
		price = 0;
		stepIndex = 0;
		stepUnits = 0;
		stepDistance = 0;

		WebDtRow step = getDtStep(0);
		if (step != null) {
			price = step.charge;
		}
		if (TaxiState.instance.getActiveOrder() != null) {
			price += tariff.extraByJobFromSystem;
		}
		String message = "start with price: " + price;
	}

	@Override
	public void setConfiguration(TaximeterConfiguration configuration) {
		tariff = com.quanenor.terminal.util.FareCalculator.getDtV1Tariff(configuration);
		String message = "setConfiguration " + tariff.toString();
	}

	@Override
	public void setDiscountPercent(int discountPercent, boolean correctPrice) {
		this.discountPercent = discountPercent;
	}

	@Override
	public TaximeterSetupType getType() {
		return TaximeterSetupType.WEB_DT_V1;
	}

	@Override
	public void selectTariff(int tariffNumber, int zoneNumber, boolean appliedHolidayRate, boolean isManualTransition) {}

	@Override
	public void addAmount(double amount) {
		price += amount;
	}

	@Override
	public void stop() {
		units = 0;
		distance = 0;
		price = 0;
		stepIndex = 0;
		stepUnits = 0;
		stepDistance = 0;
		discountPercent = 0;
	}

}
