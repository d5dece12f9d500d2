/*
 * Contract for a terminal's link to its server: connect with a config, a terminal id and a session
 * id, send encoded messages, disconnect, and read the current ConnectionState or whether the link
 * is up.
 */
package app.connection;

import app.network.message.MessageCodec;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface Connection {
    void connect(ConnectionConfig config, int terminalId, int sessionId) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    boolean send(MessageCodec message);

    void disconnect();

    ConnectionState getState();

    boolean isConnected();
}
