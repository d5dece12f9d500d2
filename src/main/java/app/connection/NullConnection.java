/*
 * Connection that does nothing: connect and disconnect are ignored, send always returns false, and
 * the state is permanently Disconnected.
 */
package app.connection;

import app.network.message.MessageCodec;

public class NullConnection implements Connection {
    @Override
    public ConnectionState getState() {
        return ConnectionState.Disconnected;
    }

    @Override
    public void connect(ConnectionConfig config, int terminalId, int sessionId) {
    }

    @Override
    public boolean send(MessageCodec msg) {
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
