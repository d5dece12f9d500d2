/*
 * Message 135, whose createBuffer produces an empty payload as a new ByteQueue on each call.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SimpleReply extends MessageCodec {
    public SimpleReply() {
        this.messageId = 135;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
