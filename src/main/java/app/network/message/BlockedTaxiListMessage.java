/*
 * Decodes message 103, a boolean followed by a counted list of blocked taxi records.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.BlockedTaxiType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class BlockedTaxiListMessage extends MessageCodec {
    public boolean flag = false;
    public final ArrayList<BlockedTaxiType> taxis = new ArrayList();

    public BlockedTaxiListMessage() {
        this.messageId = 103;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // The flag comes before the count on the wire, so reading it first is what lets the count
        // be read from its own position.
        this.flag = readBoolean(buffer);
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            this.taxis.add(readBlockedTaxi(buffer));
        }
    }
}
