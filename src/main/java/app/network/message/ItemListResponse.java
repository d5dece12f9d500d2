/*
 * Decodes response 0x002f: three shorts into total, pageNumber and index, then a short count of
 * ShiftRecord entries appended to items.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.ShiftRecord;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class ItemListResponse extends MessageCodec {

    public int index;
    public final List<ShiftRecord> items = new ArrayList<ShiftRecord>();
    public int total;
    public int pageNumber;

    public ItemListResponse() {
        super.messageId = 0x002f;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        // The wire order is total, pageNumber, index, which differs from the field declaration
        // order; reordering these reads would swap the values.
        total = readShort(arg);
        pageNumber = readShort(arg);
        index = readShort(arg);
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            final ShiftRecord schedule = readScheduleEntry(arg);
            items.add(schedule);
            schedule.toString();
        }
    }
}
