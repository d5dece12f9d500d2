/*
 * Decodes id 219 as two strings, name then plate, followed by a double amount; the fields are
 * filled in wire order.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class DriverNotice extends MessageCodec {
    public String name;
    public String plate;
    public double amount;

    public DriverNotice() {
        messageId = 219;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        name = readString(data);
        plate = readString(data);
        amount = readDouble(data);
    }
}
