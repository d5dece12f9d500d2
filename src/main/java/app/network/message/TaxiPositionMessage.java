/*
 * Decodes id 73 into a single taxi position.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.TaxiPositionType;

import com.quanenor.terminal.util.ByteQueue;

public class TaxiPositionMessage extends MessageCodec {
    public TaxiPositionType position = null;

    public TaxiPositionMessage() {
        messageId = 73;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        // The leading boolean is consumed and dropped so that the position read starts at the
        // right byte.
        readBoolean(data);
        position = readTaxiPosition(data);
    }
}
