package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyRequest extends MessageCodec {
    public EmptyRequest() {
        messageId = 224;
    }

    /**
     * Empty body; id 224 is all the server receives.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
