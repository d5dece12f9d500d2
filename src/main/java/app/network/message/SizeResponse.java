/*
 * Decodes response 0x00eb, whose only payload is one short stored in size; nothing else is read
 * from the queue.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class SizeResponse extends MessageCodec {

    public int size;

    public SizeResponse() {
        super.messageId = 0x00eb;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        size = readShort(arg);
    }
}
