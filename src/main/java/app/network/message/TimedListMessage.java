/*
 * Decodes message 85 into a long timestamp and a counted list of coordinate pairs stored as
 * GeoPoint values.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class TimedListMessage extends MessageCodec {
    public long timestamp;
    public final ArrayList<GeoPoint> items = new ArrayList();

    public TimedListMessage() {
        this.messageId = 85;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        this.timestamp = readLong(buffer);
        // The count follows the timestamp, and a count of 0 leaves items empty.
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            this.items.add(readCoordinatePair(buffer));
        }
    }
}
