/*
 * Decodes reply 75 in this order: a short count, that many byte codes, a date, then a polygon that
 * is stored as area.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.LatLngPath;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class AreaReply extends MessageCodec {

    public LatLngPath area;
    public final List<Integer> codes = new ArrayList<>();
    public AreaReply() {
        this.messageId = 75;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
            codes.add(readByte(buffer));
        // The date is read only to step past it and its value is dropped. This keeps the polygon
        // read aligned with the bytes that follow.
        readDate(buffer);
        area = readPolygon(buffer);
    }
}
