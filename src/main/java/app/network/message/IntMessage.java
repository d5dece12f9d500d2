/*
 * Encodes message 6 as the single int in value, written with encodeInt.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class IntMessage extends MessageCodec {
    public int value;

    public IntMessage() {
        this.messageId = 6;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeInt(this.value));
        return buffer;
    }
}
