/*
 * Builds request 0x0083, which carries no payload, so createBuffer returns a fresh empty queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class BalanceRequest extends MessageCodec {

    public BalanceRequest() {
        super.messageId = 0x0083;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
