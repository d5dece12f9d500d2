package lib.taxi.app.driver;

import org.json.JSONObject;

import lib.taxi.app.DriverService;
import lib.taxi.app.ResponseCallback;
import lib.taxi.app.driver.response.TaxiResponse;

/**
 * Picks one of the driver's taxis: POST /driver/taxi {"token","taxiId"}. A refusal comes back as a
 * TaxiResponse with its error message; without an answer it throws.
 */
public class TaxiRequest implements Runnable {
    private final String token;
    private final Integer taxiId;
    private final ResponseCallback<TaxiResponse> callback;

    public TaxiRequest(String token, Integer taxiId, ResponseCallback<TaxiResponse> callback) {
        this.token = token;
        this.taxiId = taxiId;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject res = DriverService.post("/driver/taxi", "token", token, "taxiId", taxiId);
        if (res == null) {
            throw new IllegalStateException("no taxi selection reply");
        }
        callback.onResponse(new TaxiResponse(res));
    }
}
