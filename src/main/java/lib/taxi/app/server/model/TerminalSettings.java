package lib.taxi.app.server.model;

import org.json.JSONObject;

/**
 * Server addresses the driver service gives a licence:
 * {"serverHost","serverPort","backupServerAddress","webConfigAddress","wsAddress"}. A missing
 * field is "" (meaning: keep the stored value), never null.
 */
public class TerminalSettings {
    public final String serverHost;
    public final String serverPort;
    public final String backupServerAddress;
    public final String webConfigAddress;
    public final String wsAddress;
    /** id → name of the stands and of the areas; empty when not sent */
    public final JSONObject standNames;
    public final JSONObject areaNames;
    /** the company's terminal configuration (key → value) and the message templates (code → text) */
    public final JSONObject configuration;
    public final JSONObject templates;

    public TerminalSettings(JSONObject json) {
        serverHost = json.optString("serverHost");
        serverPort = json.optString("serverPort");
        backupServerAddress = json.optString("backupServerAddress");
        webConfigAddress = json.optString("webConfigAddress");
        wsAddress = json.optString("wsAddress");
        standNames = json.optJSONObject("stands") != null ? json.optJSONObject("stands") : new JSONObject();
        areaNames = json.optJSONObject("areas") != null ? json.optJSONObject("areas") : new JSONObject();
        configuration = json.optJSONObject("configuration") != null ? json.optJSONObject("configuration") : new JSONObject();
        templates = json.optJSONObject("templates") != null ? json.optJSONObject("templates") : new JSONObject();
    }
}
