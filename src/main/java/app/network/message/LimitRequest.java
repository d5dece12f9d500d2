/*
 * Builds request 0x0018 whose payload is step as a single byte; step starts at 255 unless the
 * caller changes it.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class LimitRequest extends MessageCodec {

    public int step = 255;

    public LimitRequest() {
        super.messageId = 0x0018;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeByte(step));
        return result;
    }
}
