package com.quanenor.terminal.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a configuration payload (QR code or older terminal app). */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigParserTest {

    @Test
    public void readsEveryFieldAndTurnsNumbersAndNullsIntoText() throws Exception {
        ServerConfigParser.ServerConfig config = new ServerConfigParser.ServerConfig();
        ServerConfigParser.parse("{\"type\":\"config\",\"host\":\"a.example\",\"backup_host\":\"b.example\",\"port\":8080,"
                + "\"license\":\"100017\",\"pin\":null,\"wsAddress\":\"wss://w.example\",\"driverLogin\":\"jan\"}", config);
        assertEquals("config", config.type);
        assertEquals("a.example", config.host);
        assertEquals("b.example", config.backupHost);
        assertEquals("8080", config.port);
        assertEquals("100017", config.license);
        assertEquals("", config.pin);
        assertEquals("wss://w.example", config.websocketAddress);
        assertEquals("jan", config.driverLogin);
        assertEquals("", config.driverPassword);
    }

    @Test
    public void aLoneBackupHostBecomesTheHost() throws Exception {
        ServerConfigParser.ServerConfig config = new ServerConfigParser.ServerConfig();
        ServerConfigParser.parse("{\"type\":\"config\",\"backup_host\":\"b.example\"}", config);
        assertEquals("b.example", config.host);
        assertEquals("", config.backupHost);
    }

    @Test(expected = JSONException.class)
    public void malformedTextIsRefused() throws Exception {
        ServerConfigParser.parse("not json", new ServerConfigParser.ServerConfig());
    }
}
