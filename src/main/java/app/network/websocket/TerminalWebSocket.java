/*
 * Carries terminal messages over a websocket. Outgoing messages are framed with a status packet
 * and RSA encrypted. Incoming binary frames are stripped of a header, decrypted and turned into
 * message objects by MessageFactory. Open, close and error events go to the ConnectionListener,
 * which decides on state and reconnects, and text frames are ignored.
 */
package app.network.websocket;

import android.os.Build;

import app.connection.StatusPacketBuilder;
import crypto.rsa.RsaCodec;
import crypto.rsa.RsaKey;
import crypto.rsa.RsaKeyHolder;
import app.network.message.MessageCodec;
import app.network.message.MessageFactory;
import app.session.StateResources;

import com.quanenor.terminal.util.ByteQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLParameters;

public class TerminalWebSocket extends WebSocketClient {
    private final RsaKeyHolder cipher;
    /**
     * Key built from StateResources; send encrypts with it, while incoming frames are decrypted
     * with whichever key cipher.getKey() returns.
     */
    private final RsaKey cipherKey = new RsaKey(StateResources.modulus, StateResources.publicExponent);
    private final ConnectionListener listener;

    public TerminalWebSocket(URI serverURI, ConnectionListener listener) {
        this(serverURI, new Draft_6455(), listener);
    }

    public TerminalWebSocket(URI serverURI, Draft draft, ConnectionListener listener) {
        super(serverURI, draft);
        this.listener = listener;
        cipher = new RsaKeyHolder(cipherKey, new RsaKey(StateResources.secondKeyModulus, StateResources.secondKeyExponent));
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        getConnection().getRemoteSocketAddress().toString();
        listener.onConnected();
    }

    /**
     * Text frames are discarded; only binary frames become messages.
     */
    @Override
    public void onMessage(String message) {
        String msg = "TEXT message: " + message;
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            ByteQueue queue = new ByteQueue(data);
            // skip the header
            queue.poll();
            queue.poll();
            queue.poll();
            queue.poll();

            // After decryption the first byte is the id and the second is skipped; for example, a
            // decrypted queue beginning 141, 0 yields msgId 141, and the remaining bytes become
            // the payload.
            queue = RsaCodec.decrypt(cipher.getKey(), queue);
            int msgId = queue.poll();
            queue.poll();

            MessageCodec message = MessageFactory.getInstance().create(msgId, queue);
            listener.onMessageReceived(message);
        }
        catch (Exception e) {
            // Any failure, such as a short frame, a decrypt error or an exception from
            // MessageFactory, is printed and the frame is dropped without the listener being told.
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        String msg = "onClose with exit code " + code + " additional info: " + reason;
        listener.onDisconnected();
    }

    @Override
    public void onError(Exception e) {
        String msg = "onError:" + e.toString();
        listener.onError();
    }

    /**
     * Below API level 24 the parameters are left as given.
     */
    @Override
    public void onSetSSLParameters(SSLParameters p) {
        // enables hostname verification
        if (Build.VERSION.SDK_INT >= 24)
            p.setEndpointIdentificationAlgorithm("HTTPS");
    }

    /**
     * The plaintext is two zero bytes, then the status packet, then the message body; because each
     * prepend goes in front, the status packet is added first and the zero prefix last.
     */
    public boolean send(MessageCodec message, int appCode, int appVersion, int random) {
        ByteQueue msgBuffer = message.createBuffer();
        // The status packet is built from the fixed value 379, the message id, appCode, the salt
        // and appVersion, in this constructor's argument order.
        StatusPacketBuilder status = new StatusPacketBuilder(379, message.getMessageId(), appCode, random, appVersion);

        msgBuffer.prepend(status.toPacket());

        ByteQueue prefix = new ByteQueue();
        prefix.add(0);
        prefix.add(0);
        msgBuffer.prepend(prefix);

        ByteQueue buffer = new ByteQueue();
        boolean encrypted = false;
        // Encryption is tried up to three times; an exception or an empty result counts as a
        // failure, and the first non-empty result is kept.
        for (int i = 0; i < 3; i++) {
            try {
                buffer = RsaCodec.encrypt(cipherKey, msgBuffer);
                if (buffer.size() != 0) {
                    encrypted = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // True only if encryption gave bytes and send threw nothing.
        if (encrypted) {
            try {
                // This calls WebSocketClient's byte-array send, not this method; an exception
                // here, for example from a socket that is not open, makes the method return false.
                send(buffer.toByteArray());
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
