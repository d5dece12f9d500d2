/*
 * Copies one taxi object from the driver service into fields at construction, and the getters
 * return them unchanged.
 */
package lib.taxi.app.driver.response;

import org.json.JSONObject;

/**
 * One taxi of the driver: {"id","number","numberSuffix"?,"description"?,"brand","model","licence","pin"}.
 * Licence and pin are what the terminal then uses to connect to the dispatch server.
 */
public class TaxiInfo {
    private final Integer id;
    private final int number;
    private final String numberSuffix;
    private final String description;
    private final String brand;
    private final String model;
    private final int licence;
    private final int pin;

    public TaxiInfo(JSONObject json) {
        // optInt returns 0 for a missing or non-numeric id and is autoboxed, so getId never
        // returns null despite its Integer type.
        id = json.optInt("id");
        number = json.optInt("number");
        // The suffix and description default to null when absent, unlike brand and model, which
        // default to an empty string, so callers must check only these two for null.
        numberSuffix = json.optString("numberSuffix", null);
        description = json.optString("description", null);
        brand = json.optString("brand");
        model = json.optString("model");
        licence = json.optInt("licence");
        pin = json.optInt("pin");
    }

    public Integer getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getNumberSuffix() {
        return numberSuffix;
    }

    public String getDescription() {
        return description;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public int getLicence() {
        return licence;
    }

    public int getPin() {
        return pin;
    }
}
