/*
 * Encodes message 44 as value passed through encodeShort, whose result is returned directly as the
 * payload.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SingleIntMessage extends MessageCodec {
    public int value;

    public SingleIntMessage() {
        this.messageId = 44;
    }

    @Override
    public ByteQueue createBuffer() {
        return encodeShort(this.value);
    }
}
