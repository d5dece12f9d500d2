package lib.taxi.app.car;

import org.json.JSONObject;

import lib.taxi.app.DriverService;
import lib.taxi.app.ResponseCallback;
import lib.taxi.app.car.response.CarResponse;

/**
 * Chooses the car the terminal's licence drives today: POST /car {"licence","plate"}. The callback
 * gets null when there is no answer.
 */
public class CarRequest implements Runnable {
    private final String licence;
    private final String plate;
    private final ResponseCallback<CarResponse> callback;

    public CarRequest(String licence, String plate, ResponseCallback<CarResponse> callback) {
        this.licence = licence;
        this.plate = plate;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject res = DriverService.post("/car", "licence", licence, "plate", plate);
        callback.onResponse(res != null ? new CarResponse(res) : null);
    }
}
