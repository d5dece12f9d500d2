package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ClientStatusRequest extends MessageCodec {
    public ClientStatusRequest() {
        offset = 104;
    }

    /**
     * Empty body; offset 104 alone identifies the request.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
