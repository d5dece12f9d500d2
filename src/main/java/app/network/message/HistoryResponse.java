/*
 * Decodes response 0x0037 as a short count followed by that many driver statement records,
 * appended to history in the order received.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.DriverStatementHistoryType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class HistoryResponse extends MessageCodec {

    /**
     * Final and never cleared here, so a second parse on the same instance appends after the
     * earlier records.
     */
    public final ArrayList<DriverStatementHistoryType> history = new ArrayList<DriverStatementHistoryType>();

    public HistoryResponse() {
        super.messageId = 0x0037;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            DriverStatementHistoryType item = readDriverStatement(arg);
            history.add(item);
        }
    }
}
