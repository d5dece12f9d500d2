package lib.taxi.app.driver;

import org.json.JSONObject;

import lib.taxi.app.DriverService;
import lib.taxi.app.ResponseCallback;

/**
 * Driver sign-in: POST /driver/login {"login","password"} → {"token"}. The callback gets the
 * session token, or null when the login or password is wrong or the service cannot be reached.
 */
public class LoginRequest implements Runnable {
    private final String login;
    private final String password;
    private final ResponseCallback<String> callback;

    public LoginRequest(String login, String password, ResponseCallback<String> callback) {
        this.login = login;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject res = DriverService.post("/driver/login", "login", login, "password", password);
        callback.onResponse(res != null ? res.optString("token", null) : null);
    }
}
