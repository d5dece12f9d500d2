/*
 * Parses a distance and time tariff table from JSON: a version, an optional name, two optional
 * extra charges and a list of rows. Each row holds a distance, a time, a charge and a repeat
 * value. Any parse failure yields null instead of a partial object. toString flattens all rows
 * into one line.
 */
package com.quanenor.terminal.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaximeterConfigurationWebDtV1 {
    public int version;
    public String name;
    public double extraByPassenger;
    public double extraByJobFromSystem;
    public List<WebDtRow> rows = new ArrayList<>();

    public static class WebDtRow {
        public double distance;
        public double time;
        public double charge;
        public int repeat;

        @Override
        public String toString() {
            return "Row{" +
                    "distance=" + distance +
                    ", time=" + time +
                    ", charge=" + charge +
                    ", repeat=" + repeat +
                    '}';
        }
    }

    /**
     * Always returns 0, whatever rows were parsed.
     */
    public double getFixedPrice() {
        return 0;
    }

    public static TaximeterConfigurationWebDtV1 fromJson(String taximeterConfiguration) {
        if (taximeterConfiguration == null || taximeterConfiguration.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(taximeterConfiguration);
            JSONObject jsonObject;
            TaximeterConfigurationWebDtV1 webDtV1 = new TaximeterConfigurationWebDtV1();
            // version is required. name defaults to an empty string and both extras default to 0
            // when missing.
            webDtV1.version = json.getInt("version");
            webDtV1.name = json.optString("name","");
            webDtV1.extraByPassenger = json.optDouble("extraByPassenger",0);
            webDtV1.extraByJobFromSystem = json.optDouble("extraByJobFromSystem",0);

            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                jsonObject = rows.getJSONObject(i);
                WebDtRow row = new WebDtRow();
                // The row joins the list before its fields are set. A missing field still throws,
                // so the method returns null and no half-filled row reaches callers.
                webDtV1.rows.add(row);
                row.distance = jsonObject.getDouble("distance");
                row.time = jsonObject.getDouble("time");
                row.charge = jsonObject.getDouble("charge");
                // repeat is optional; a missing value is stored as -1.
                row.repeat = jsonObject.optInt("repeat",-1);
            }
            return webDtV1;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each row is followed by ", ", including the last one; no rows gives an empty string.
     */
    private String rowsToString() {
        StringBuilder sb = new StringBuilder();
        for (WebDtRow row : rows) {
            sb.append(row.toString());
            sb.append(", ");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TaximeterConfigurationWebDtV1{" +
                "version=" + version +
                ", name='" + name + '\'' +
                ", extraByPassenger='" + extraByPassenger + '\'' +
                ", extraByJobFromSystem='" + extraByJobFromSystem + '\'' +
                ", rows=" + rowsToString() +
                '}';
    }
}
