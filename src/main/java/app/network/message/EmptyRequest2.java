package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload: createBuffer always returns a new, empty ByteQueue.
 */
public class EmptyRequest2 extends MessageCodec {
    public EmptyRequest2() {
        this.messageId = 124;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
