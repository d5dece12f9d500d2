/*
 * Parses an impulse taximeter setup from JSON into a distance coefficient, a time coefficient, a
 * start price, a speed limit and a list of tariff rates. Manual mode and minimum price are copied
 * from AppPreferences during parsing, not read from the JSON, so they reflect the preferences at
 * that moment. getActiveRatePrice and toString both read the parsed list.
 */
package com.quanenor.terminal.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.quanenor.terminal.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impulse taximeter setup with its tariff rates sorted by id.
 */
public class TaximeterConfigurationImpulse {

    public ArrayList<TariffRate> tariffRates = new ArrayList<>();
    public double startPrice = 0;
    public double distanceCoefficient = 0;
    public double timeCoefficient = 0;
    public int speedLimit = 0;
    /**
     * Stays true only on a bare instance, because fromJson overwrites it from preferences.
     */
    public boolean inManualMode = true;
    public double minPrice = 0;

    public TaximeterConfigurationImpulse() {

    }

    public static TaximeterConfigurationImpulse fromJson(String taximeterConfiguration) {
        // Null or empty text returns null without any parsing.
        if (taximeterConfiguration == null || taximeterConfiguration.length() == 0) {
            return null;
        }
        try {
            JSONObject taximeterSetup;
            JSONArray tariffs;

            JSONObject jsonObject = new JSONObject(taximeterConfiguration);

            TaximeterConfigurationImpulse parsedTaximeterConfiguration = new TaximeterConfigurationImpulse();
            // setup and tariffs are required. A missing key or wrong type throws JSONException,
            // and the whole parse returns null rather than a partial configuration.
            taximeterSetup = jsonObject.getJSONObject("setup");
            tariffs = jsonObject.getJSONArray("tariffs");

            parsedTaximeterConfiguration.distanceCoefficient = taximeterSetup.getDouble("c");
            parsedTaximeterConfiguration.timeCoefficient = taximeterSetup.getDouble("j");
            parsedTaximeterConfiguration.startPrice = taximeterSetup.getDouble("start_price");
            parsedTaximeterConfiguration.speedLimit = taximeterSetup.getInt("speed_limit");
            parsedTaximeterConfiguration.inManualMode = AppPreferences.isTaximeterInManualMode();
            parsedTaximeterConfiguration.minPrice = AppPreferences.getTaximeterMinPrice();

            // Every tariff entry needs value, hour, is_active and id; one bad entry discards the
            // whole configuration.
            for (int i = 0; i < tariffs.length(); i++) {
                JSONObject tariff = tariffs.getJSONObject(i);

                TariffRate tariffRate = new TariffRate(tariff.getDouble("value"),
                        tariff.getDouble("hour"),
                        tariff.getBoolean("is_active"), tariff.getInt("id"));

                parsedTaximeterConfiguration.tariffRates.add(tariffRate);
            }

            // Sorts ascending by rateId, so ids 3, 1, 2 end up as 1, 2, 3. This order decides
            // which active rate getActiveRatePrice picks first.
            Collections.sort(parsedTaximeterConfiguration.tariffRates, new Comparator<TariffRate>() {
                @Override
                public int compare(TariffRate tariffRate1, TariffRate tariffRate2) {
                    return tariffRate1.rateId - tariffRate2.rateId;
                }
            });

            return parsedTaximeterConfiguration;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the tariff of the lowest-id active rate, or 0 when no rate is active or the list is
     * empty.
     */
    public double getActiveRatePrice() {
        for (TariffRate tariffRate : tariffRates) {
            if (tariffRate.active) {
                return tariffRate.tariff;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        String info;

        info = "C:" + distanceCoefficient + " J:" + timeCoefficient + " Start price:" + startPrice + " Speed limit:" + speedLimit+" inManualMode:" + inManualMode+" Min price:"+ minPrice;
        stringBuilder.append(info);
        for (TariffRate tariffRate : tariffRates) {
            info = "id:" + tariffRate.rateId + " isActive:" + tariffRate.active + " tariff:" + tariffRate.tariff + " hour:" + tariffRate.hour;
            stringBuilder.append("\n");
            stringBuilder.append(info);
        }
        return stringBuilder.toString();
    }
}
