/*
 * Parses a versioned impulse taximeter setup from JSON: pricing coefficients, a speed limit, a
 * first zone number, a holiday tag, a begin time, an end time and four tariffs read from tariff1
 * to tariff4. Manual mode and minimum price come from AppPreferences at parse time, not from the
 * JSON. Any parse failure returns null.
 */
package com.quanenor.terminal.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quanenor.terminal.util.AppPreferences;

public class TaximeterConfigurationWebImpulseV2 {
    public int version;
    public String name;
    public double startPrice;
    public double distanceCoefficient;
    public double timeCoefficient;
    public int speedLimit;
    public int firstZoneNumber;
    public String holidayTagName;
    public String beginTime;
    public String endTime;
    public List<TariffRate> tariffs = new ArrayList<>();
    public boolean inManualMode;
    public double minPrice;

    public static TaximeterConfigurationWebImpulseV2 fromJson(String taximeterConfiguration) {
        if (taximeterConfiguration == null || taximeterConfiguration.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(taximeterConfiguration);
            TaximeterConfigurationWebImpulseV2 impulseV2 = new TaximeterConfigurationWebImpulseV2();
            // Only version, beginTime, endTime and tariff1 to tariff4 are required. The other
            // numeric and text fields fall back to 0 or an empty string.
            impulseV2.version = json.getInt("version");
            impulseV2.name = json.optString("name", "");
            impulseV2.startPrice = json.optDouble("startPrice",0.0);
            impulseV2.distanceCoefficient = json.optDouble("c",0.0);
            impulseV2.timeCoefficient = json.optDouble("j",0.0);
            impulseV2.speedLimit = json.optInt("speedLimit",0);
            impulseV2.firstZoneNumber = json.optInt("firstZoneNumber",0);
            impulseV2.holidayTagName = json.optString("holidayTagName","");
            impulseV2.beginTime = parseTime(json.getJSONArray("beginTime"));
            impulseV2.endTime = parseTime(json.getJSONArray("endTime"));
            // The tariffs keep the order tariff1 to tariff4 and are not sorted by id, unlike in
            // TaximeterConfigurationImpulse.
            impulseV2.tariffs.add(parseTariff(json.getJSONObject("tariff1")));
            impulseV2.tariffs.add(parseTariff(json.getJSONObject("tariff2")));
            impulseV2.tariffs.add(parseTariff(json.getJSONObject("tariff3")));
            impulseV2.tariffs.add(parseTariff(json.getJSONObject("tariff4")));
            impulseV2.inManualMode = AppPreferences.isTaximeterInManualMode();
            impulseV2.minPrice = AppPreferences.getTaximeterMinPrice();
            return impulseV2;
        } catch (Exception e) {
            return null;
        }
    }

    private String tariffsToString() {
        StringBuilder sb = new StringBuilder();
        for (TariffRate tariff : tariffs) {
            sb.append(tariff.toString());
            sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Each tariff object needs pricePerDistance, pricePerTime, active and id. A missing key throws
     * JSONException, which fromJson turns into null.
     */
    public static TariffRate parseTariff(JSONObject json) throws JSONException {
        return new TariffRate(
                json.getDouble("pricePerDistance"),
                json.getDouble("pricePerTime"),
                json.getBoolean("active"),
                json.getInt("id")
        );
    }

    public static String parseTime(JSONArray jsonArray) throws JSONException {
        // Joins the first two integers with a colon and no zero padding, so [6, 5] becomes "6:5".
        // An array with fewer than two elements throws JSONException.
        return jsonArray.getInt(0) + ":"+jsonArray.getInt(1);
    }

    /**
     * Returns the tariff of the first active entry in the order tariff1 to tariff4, or 0 when none
     * is active.
     */
    public double getActiveRatePrice() {
        for (TariffRate tariffRate : tariffs) {
            if (tariffRate.active) {
                return tariffRate.tariff;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out the coefficients, zone number, holiday tag and times. The tariff list ends
        // with a trailing ", ".
        return "TaximeterConfigurationWebImpulseV2{" +
                "version=" + version +
                ", name='" + name + '\'' +
                ", startPrice=" + startPrice +
                ", speedLimit=" + speedLimit +
                ", inManualMode=" + inManualMode +
                ", minPrice=" + minPrice +
                ", tariffs=" + tariffsToString() +
                '}';
    }
}
