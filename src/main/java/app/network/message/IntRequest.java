/*
 * Builds request 118 from value. Although value is declared as an int, it is passed to encodeByte,
 * so it goes out in the single-byte encoding.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class IntRequest extends MessageCodec {
    public int value;

    public IntRequest() {
        this.messageId = 118;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeByte(value));
        return buffer;
    }
}
