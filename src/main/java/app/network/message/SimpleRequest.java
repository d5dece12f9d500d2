/*
 * Builds request 92 with no payload; createBuffer returns a new empty ByteQueue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SimpleRequest extends MessageCodec {
    public SimpleRequest() {
        this.messageId = 92;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

}
