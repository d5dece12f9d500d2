/*
 * Decodes message 227, whose whole payload is one count that is read into count.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class CountMessage2 extends MessageCodec {
    public int count;

    public CountMessage2() {
        this.messageId = 227;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        this.count = readCount(buffer);
    }
}
