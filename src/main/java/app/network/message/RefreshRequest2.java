package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class RefreshRequest2 extends MessageCodec {

    public RefreshRequest2() {
        super.messageId = 0x0064;
    }

    /**
     * The request body is always empty; no fields are sent.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
