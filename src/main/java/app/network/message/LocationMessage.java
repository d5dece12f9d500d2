/*
 * Decodes id 141 as a validity flag, latitude and longitude as doubles, then accuracy as an int;
 * the reads must stay in this order because each one consumes bytes from the same queue.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class LocationMessage extends MessageCodec {
    public boolean valid;
    public double latitude;
    public double longitude;
    public int accuracy;

    public LocationMessage() {
        messageId = 141;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        valid = readBoolean(data);
        latitude = readDouble(data);
        longitude = readDouble(data);
        accuracy = readInt(data);
    }
}
