/*
 * Reads the driver service's answer to a car choice: errorCode 0 means accepted. A missing code
 * gives 0 and a missing message gives "".
 */
package lib.taxi.app.car.response;

import org.json.JSONObject;

/**
 * {"errorCode":0} or {"errorCode":n,"errorMessage"}
 */
public class CarResponse {
    public final int errorCode;
    private final String errorMessage;

    public CarResponse(JSONObject json) {
        errorCode = json.optInt("errorCode");
        errorMessage = json.optString("errorMessage");
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
