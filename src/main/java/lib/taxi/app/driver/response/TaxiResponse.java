/*
 * Parses the answer to a taxi choice. The taxi is built only when a taxi object is present;
 * otherwise getTaxi returns null.
 */
package lib.taxi.app.driver.response;

import org.json.JSONObject;

/**
 * {"success":true,"taxi":TaxiInfo} or {"success":false,"errorMessage"}
 */
public class TaxiResponse {
    private final boolean success;
    private final TaxiInfo taxi;
    private final String errorMessage;

    public TaxiResponse(JSONObject json) {
        success = json.optBoolean("success");
        JSONObject taxiJson = json.optJSONObject("taxi");
        taxi = taxiJson != null ? new TaxiInfo(taxiJson) : null;
        // The message is empty, not null, when the field is absent, as on a successful answer.
        errorMessage = json.optString("errorMessage");
    }

    public boolean isSuccess() {
        return success;
    }

    public TaxiInfo getTaxi() {
        return taxi;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
