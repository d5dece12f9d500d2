/*
 * Encodes id 8 with a single boolean body; value is false unless set before createBuffer.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class BoolRequest extends MessageCodec {
    public boolean value = false;

    public BoolRequest() {
        messageId = 8;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeBoolean(value));
        return data;
    }
}
