/*
 * Drives one websocket connection through Disconnected, Connecting, Connected and Reconnect, and
 * forwards decoded messages to the host handler. connect builds a TerminalWebSocket and sets
 * Connecting before opening it. The socket's callbacks then move the state: onConnected completes
 * the open, onDisconnected and onError schedule a reconnect after 5 seconds, and disconnect or ids
 * 144 and 145 stop everything. Each message with id 251 restarts a 30 second watchdog that closes
 * a socket that is still Connected. The state field gates every step, and setState mirrors each
 * change to TaxiState and the broadcaster.
 */
package app.network.websocket;

import app.broadcast.TerminalBroadcaster;
import app.connection.Connection;
import app.connection.ConnectionConfig;
import app.connection.ConnectionState;
import app.connection.MessageHandler;
import app.network.message.MessageCodec;
import app.network.message.StatusRequest;
import app.session.TaxiState;

import com.quanenor.terminal.util.http.SslContexts;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

public class ConnectionManager implements ConnectionListener, Connection {
    private TerminalWebSocket socket = null;
    private final MessageHandler host;
    private ConnectionConfig params = null;
    private int appCode = 0;
    private int appVersion = 0;
    private ConnectionState state = ConnectionState.Disconnected;
    /**
     * Both timers are replaced rather than reused after cancel, since a cancelled java.util.Timer
     * refuses new tasks.
     */
    private Timer pingTimer = new Timer();
    private Timer reconnectTimer = new Timer();
    private final TerminalBroadcaster stateNotifier;
    /**
     * Drawn once per manager in the range 0 to 255 and passed with every send, so all packets from
     * one manager carry the same value.
     */
    private final int randomSalt;

    public ConnectionManager(MessageHandler host) {
        this.host = host;
        this.stateNotifier = host.getScreen();
        randomSalt = (new Random()).nextInt(256);
    }

    /**
     * Acts only on a real change, so repeated calls with the same state notify no one; the field
     * is updated before TaxiState and the broadcaster are told.
     */
    private void setState(ConnectionState newState) {
        if (newState != state) {
            String msg = "Connection state changed " + state + " -> " + newState;
            state = newState;
            TaxiState.instance.setConnectionState(newState);
            stateNotifier.notifyConnectionStateChanged(state);
        }
    }

    /**
     * Runs on the reconnect timer's thread and does nothing once disconnect() has set Disconnected
     * or when no socket exists. Passing through Reconnect to Connecting lets observers see both
     * steps and leaves the one state that onConnected accepts; the existing socket is reopened
     * rather than replaced.
     */
    private synchronized void reconnect() {
        if (socket != null && state != ConnectionState.Disconnected) {
            setState(ConnectionState.Reconnect);
            setState(ConnectionState.Connecting);
            socket.reconnect();
        }
    }

    /**
     * Ids 144 and 145 shut the connection down before the host sees them, and with the state at
     * Disconnected a later close schedules no reconnect. Id 251 is handled here only: it restarts
     * the watchdog and is answered with a StatusRequest. Every other id goes straight to the host.
     */
    private void handleMessage(MessageCodec message) {
        switch (message.getMessageId()) {
            case 144:
            case 145:
                pingTimer.cancel();
                reconnectTimer.cancel();
                setState(ConnectionState.Disconnected);
                host.handleMessage(message);
                break;
            case 251:
                startPingTimer();
                send(new StatusRequest());
                break;
            default:
                host.handleMessage(message);
                break;
        }
    }

    /**
     * Replaces the old timer with one that fires once after 30000 ms; if the state is still
     * Connected it closes the socket, and the resulting onDisconnected schedules a reconnect. Each
     * new 251 message pushes that deadline back by another 30 seconds.
     */
    private void startPingTimer() {
        pingTimer.cancel();
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == ConnectionState.Connected && socket != null)
                    socket.close();
            }
        }, 30000);
    }

    @Override
    public void connect(ConnectionConfig connectionConfig, int appCode, int appVersion) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String msg = "connect: " + connectionConfig.getUri();
        params = connectionConfig;
        this.appCode = appCode;
        this.appVersion = appVersion;

        // Parameters are stored on every call, but a socket is only created and opened from
        // Disconnected; in any other state the current socket is kept and nothing else changes.
        if (state == ConnectionState.Disconnected) {
            socket = new TerminalWebSocket(params.getUri(), this);
            // plain ws:// connections are set up without TLS
            if (!params.getUri().toString().startsWith("ws://")) {
                SSLContext sslContext = SslContexts.getSslContext();
                if (sslContext != null) {
                    socket.setSocketFactory(sslContext.getSocketFactory());
                }
            }
            // Set before connect() so that onConnected finds Connecting.
            setState(ConnectionState.Connecting);
            socket.connect();
        }
    }

    @Override
    public void onConnected() {
        String msg = "onConnected, current state: " + state;
        // Only Connecting becomes Connected; in any other state, such as after disconnect(),
        // socket.close() is called.
        if (state == ConnectionState.Connecting) {
            setState(ConnectionState.Connected);
        } else if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void onMessageReceived(MessageCodec message) {
        String msg = "onMsgReceived Id:" + message.getMessageId();
        handleMessage(message);
    }

    @Override
    public boolean send(MessageCodec message) {
        // Refuses unless fully Connected with a socket, so Connecting and Reconnect return false
        // even though isConnected reports true for them.
        if ( (state != ConnectionState.Connected) || (socket == null) ) {
            String msg = "sendMessage failed! Wrong state: " + state;
            return false;
        }

        return socket.send(message, appCode, appVersion, randomSalt);
    }

    /**
     * The state goes to Disconnected before the socket closes, so the onDisconnected that the
     * close triggers schedules nothing, and a reconnect already queued stops at its own state
     * check.
     */
    @Override
    public synchronized void disconnect() {
        // this will not call reconnect
        setState(ConnectionState.Disconnected);
        pingTimer.cancel();
        reconnectTimer.cancel();
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    /**
     * Counts the in-progress states as connected too, unlike send, which accepts only Connected.
     */
    @Override
    public boolean isConnected() {
        return (state == ConnectionState.Connected ||
                state == ConnectionState.Connecting ||
                state == ConnectionState.Reconnect);
    }

    /**
     * The watchdog is always stopped. A reconnect is scheduled only when the drop happened while
     * Connected or Connecting, and it replaces any pending one so at most one waits. The state is
     * left as it was during the 5000 ms wait; reconnect() moves it on.
     */
    @Override
    public void onDisconnected() {
        String msg = "onDisconnected, current state: " + state;
        pingTimer.cancel();
        if (state == ConnectionState.Connected || state == ConnectionState.Connecting) {
            reconnectTimer.cancel();
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reconnect();
                }
            }, 5000);
        }
    }

    /**
     * Errors schedule a reconnect only while Connecting; if onDisconnected also fires, each
     * cancels and replaces the other's timer, so only the last one scheduled runs.
     */
    @Override
    public void onError() {
        String msg = "onError, current state: " + state;
        if (state == ConnectionState.Connecting) {
            reconnectTimer.cancel();
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reconnect();
                }
            }, 5000);
        }
    }
}
