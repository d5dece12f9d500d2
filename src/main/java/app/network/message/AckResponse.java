/*
 * Decodes message id 225; readPayload reads nothing, so any payload bytes stay unread.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class AckResponse extends MessageCodec {
    public AckResponse() {
        messageId = 225;
    }

    @Override
    public void readPayload(ByteQueue data) {
    }
}
