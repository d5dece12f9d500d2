/*
 * Decodes reply 119 as four bytes followed by a reason string. The first byte becomes accepted
 * (any nonzero is true); the next three are resultCode, flags and timeout. reason is empty before
 * decoding.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class StatusReply extends MessageCodec {

    public boolean accepted;
    public int resultCode;
    public int flags;
    public int timeout;
    public String reason = "";
    public StatusReply() {
        this.messageId = 119;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        accepted = readByte(buffer) != 0;
        resultCode = readByte(buffer);
        flags = readByte(buffer);
        timeout = readByte(buffer);
        reason = readString(buffer);
    }
}
