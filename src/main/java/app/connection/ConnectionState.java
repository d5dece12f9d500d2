/*
 * The four states ConnectionManager moves between; its isConnected counts every state except
 * Disconnected.
 */
package app.connection;

public enum ConnectionState {
    Disconnected,
    Connected,
    Connecting,
    Reconnect
}
