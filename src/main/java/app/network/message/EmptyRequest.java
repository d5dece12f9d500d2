package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyRequest extends MessageCodec {
    public EmptyRequest() {
        offset = 224;
    }

    /**
     * Empty body; offset 224 is all the server receives.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
