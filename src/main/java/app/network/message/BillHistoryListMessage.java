/*
 * Decodes message 153 into a list of bill history records, read as a count followed by that many
 * entries.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class BillHistoryListMessage extends MessageCodec {
    public final ArrayList<BillHistoryType> histories = new ArrayList();

    public BillHistoryListMessage() {
        this.messageId = 153;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Entries are appended in wire order, and a count of 0 leaves histories empty.
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            BillHistoryType history = readBillHistory(buffer);
            this.histories.add(history);
        }
    }
}
