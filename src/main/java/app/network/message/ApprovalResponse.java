/*
 * Decodes response 0x0065 as a boolean, a string, then a second boolean, filling approved, message
 * and confirmed in that wire order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class ApprovalResponse extends MessageCodec {

    public boolean approved;
    public String message;
    public boolean confirmed;

    public ApprovalResponse() {
        super.messageId = 0x0065;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        approved = readBoolean(arg);
        message = readString(arg);
        confirmed = readBoolean(arg);
    }
}
