package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ClientStatusRequest extends MessageCodec {
    public ClientStatusRequest() {
        messageId = 104;
    }

    /**
     * Empty body; id 104 alone identifies the request.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
