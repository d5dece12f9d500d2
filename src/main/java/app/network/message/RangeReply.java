/*
 * Decodes reply 145 as two shorts, start then end. Nothing here checks that start is at most end.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class RangeReply extends MessageCodec {

    public int start;
    public int end;

    public RangeReply() {
        this.messageId = 145;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        start = readShort(buffer);
        end = readShort(buffer);
    }
}
