package lib.taxi.app;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.http.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The taxi company's driver service: every call is a JSON object POSTed to the setting
 * AppPreferences.getDriverServiceAddress() followed by the path, answered with a JSON object.
 */
public final class DriverService {

    private DriverService() {
    }

    /**
     * Sends the given key/value pairs (null values are left out). Returns null when the address is
     * not set or unreachable, on a timeout (30 s), on an HTTP error status (4xx/5xx) and when the
     * answer is not a JSON object.
     */
    public static JSONObject post(String path, Object... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            String res = new HttpUtil().postWithTimeout(AppPreferences.getDriverServiceAddress() + path,
                    null, body.toString(), 30000);
            return res != null ? new JSONObject(res) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
