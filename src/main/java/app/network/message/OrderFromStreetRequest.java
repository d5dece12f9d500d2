package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class OrderFromStreetRequest extends MessageCodec {

    public boolean enabled;
    public double latitude;
    public double longitude;
    public int radius = 5;
    public int speed;
    public String note = "";

    public OrderFromStreetRequest() {
        super.messageId = 0x0032;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // Wire order differs from field order: note goes right after enabled, before the
        // coordinates.
        result.append(encodeBoolean(enabled));
        result.append(encodeString(note));
        result.append(encodeDouble(latitude));
        result.append(encodeDouble(longitude));
        // radius is a short, defaulting to 5.
        result.append(encodeShort(radius));
        result.append(encodeInt(speed));
        return result;
    }
}
