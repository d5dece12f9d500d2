/*
 * Decodes response 0x0084 into flag, amount and description, read in that order; description
 * starts empty, so it is not null before a parse.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class AmountResponse extends MessageCodec {

    public boolean flag;
    public double amount;
    public String description = "";

    public AmountResponse() {
        super.messageId = 0x0084;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        flag = readBoolean(arg);
        amount = readDouble(arg);
        description = readString(arg);
    }
}
