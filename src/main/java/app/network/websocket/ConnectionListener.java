/*
 * Callbacks a socket uses to report open, incoming messages, close and errors to its owner.
 */
package app.network.websocket;

import app.network.message.MessageCodec;

public interface ConnectionListener {
    void onConnected();

    void onMessageReceived(MessageCodec message);

    void onDisconnected();

    void onError();
}
