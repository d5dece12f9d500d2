/*
 * Decodes id 71 as a short count followed by that many taxi positions; each is appended to the
 * final positions list, and a count of zero or less leaves it empty.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.TaxiPositionType;

import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class TaxiPositionListMessage extends MessageCodec {
    public final List<TaxiPositionType> positions = new ArrayList<>();

    public TaxiPositionListMessage() {
        messageId = 71;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        int size = readShort(data);
        for (int i = 0; i < size; i++)
            positions.add(readTaxiPosition(data));
    }
}
