/*
 * Decodes response 0x0015 as a short count followed by that many KeyValue entries, read with
 * readCodedString and appended to entries in wire order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.KeyValue;
import com.quanenor.terminal.util.ByteQueue;

import java.util.Vector;

public class EntryListResponse extends MessageCodec {

    /**
     * Raw Vector holding KeyValue items; entries accumulate across repeated parses.
     */
    public final Vector entries = new Vector();

    public EntryListResponse() {
        super.messageId = 0x0015;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        // A count of zero or less leaves entries unchanged.
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            KeyValue pair = readCodedString(arg);
            entries.addElement(pair);
        }
    }
}
