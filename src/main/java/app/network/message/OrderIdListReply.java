/*
 * Decodes reply 41 as a short count of string pairs, stored in orderIds, followed by an int that
 * is read and dropped.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.TextPair;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class OrderIdListReply extends MessageCodec {
    public final List<TextPair> orderIds = new ArrayList<>();
    public OrderIdListReply() {
        this.messageId = 41;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
        {
            TextPair s = readStringPair(buffer);
            orderIds.add(s);
        }
        // This consumes the trailing int so that the whole payload is read off the buffer.
        readInt(buffer);
    }
}
