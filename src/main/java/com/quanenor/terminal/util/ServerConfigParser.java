/*
 * Fills a ServerConfig holder from JSON text. Every field ends up a non-null string, and a missing
 * main host is replaced by the backup host.
 */
package com.quanenor.terminal.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigParser {

    /**
     * A mutable holder whose fields start as empty strings, so they are never null before or after
     * parse.
     */
    public static class ServerConfig {
        public String type = "";
        public String websocketAddress = "";
        public String host = "";
        public String backupHost = "";
        public String port = "";
        public String license = "";
        public String pin = "";
        public String driverLogin = "";
        public String driverPassword = "";
    }

    /**
     * Malformed JSON throws JSONException before config is touched. Each key that is absent or
     * JSON null becomes an empty string, and other values go through optString, so a numeric port
     * of 8080 becomes "8080". The JSON keys backup_host and wsAddress differ from their field
     * names.
     */
    public static void parse(String text, ServerConfig config) throws JSONException {

        JSONObject json = new JSONObject(text);
        config.type = (json.isNull("type")) ? "" : json.optString("type", "");
        config.host = (json.isNull("host")) ? "" : json.optString("host", "");
        config.backupHost = (json.isNull("backup_host")) ? "" : json.optString("backup_host", "");
        config.port = (json.isNull("port")) ? "" : json.optString("port", "");
        config.license = (json.isNull("license")) ? "" : json.optString("license", "");
        config.pin = (json.isNull("pin")) ? "" : json.optString("pin", "");
        config.websocketAddress = (json.isNull("wsAddress")) ? "" : json.optString("wsAddress", "");
        config.driverLogin = (json.isNull("driverLogin")) ? "" : json.optString("driverLogin", "");
        config.driverPassword = (json.isNull("driverPassword")) ? "" : json.optString("driverPassword", "");

        // When only the backup host is given, it is promoted to host and backupHost is cleared, so
        // callers can try host first.
        if (config.host.equals("") && !config.backupHost.equals("")) {
            config.host = config.backupHost;
            config.backupHost = "";
        }
    }
}
