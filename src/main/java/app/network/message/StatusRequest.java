/*
 * Builds request 250 with an empty payload, returned as a new ByteQueue from each createBuffer
 * call.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class StatusRequest extends MessageCodec {
    public StatusRequest() {
        this.messageId = 250;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
