package lib.taxi.app.driver;

import org.json.JSONObject;

import lib.taxi.app.DriverService;
import lib.taxi.app.ResponseCallback;
import lib.taxi.app.driver.response.DriverDetailsResponse;

/**
 * The signed-in driver's taxis: POST /driver/details {"token"}. Without an answer (unknown token,
 * service unreachable) it throws, so the caller's future fails and shows its error.
 */
public class DriverDetailsRequest implements Runnable {
    private final String token;
    private final ResponseCallback<DriverDetailsResponse> callback;

    public DriverDetailsRequest(String token, ResponseCallback<DriverDetailsResponse> callback) {
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject res = DriverService.post("/driver/details", "token", token);
        if (res == null) {
            throw new IllegalStateException("no driver details");
        }
        callback.onResponse(new DriverDetailsResponse(res));
    }
}
