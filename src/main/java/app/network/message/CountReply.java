/*
 * Decodes reply 247, whose whole payload is a single byte stored in count. count stays zero until
 * readPayload runs.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class CountReply extends MessageCodec {

    public int count;
    public CountReply() {
        this.messageId = 247;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        count = readByte(buffer);
    }
}
