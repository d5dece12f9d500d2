/*
 * Decodes response 0x0033 as a boolean for taken followed by quantity as an int; taken is false
 * before any payload is read.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class QuantityResponse extends MessageCodec {

    public boolean taken = false;
    public int quantity;

    public QuantityResponse() {
        super.messageId = 0x0033;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        taken = readBoolean(arg);
        quantity = readInt(arg);
    }
}
