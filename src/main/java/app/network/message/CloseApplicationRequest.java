/*
 * Builds request 0x0064 with no payload fields; createBuffer always returns a new, empty queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class CloseApplicationRequest extends MessageCodec {

    public CloseApplicationRequest() {
        super.messageId = 0x0064;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
