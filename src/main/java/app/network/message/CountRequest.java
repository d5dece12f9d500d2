/*
 * Encodes id 106 with a body that is count written as a short; count defaults to 0.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class CountRequest extends MessageCodec {
    public int count = 0;

    public CountRequest() {
        messageId = 106;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeShort(count));
        return data;
    }
}
