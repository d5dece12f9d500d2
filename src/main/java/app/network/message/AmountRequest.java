/*
 * Builds request 154, whose whole payload is amount encoded as a double. Set amount before
 * createBuffer, because it is zero by default.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class AmountRequest extends MessageCodec {

    public double amount;

    public AmountRequest() {
        this.messageId = 154;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeDouble(amount));
        return buffer;
    }
}
