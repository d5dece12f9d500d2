package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DriverStatusRequest extends MessageCodec {
    public DriverStatusRequest() {
        offset = 52;
    }

    /**
     * Empty body; offset 52 alone identifies the request.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
