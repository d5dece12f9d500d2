package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class HeartbeatRequest2 extends MessageCodec {

    public HeartbeatRequest2() {
        super.messageId = 0x000a;
    }

    /**
     * Sends an empty body; there are no fields.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
