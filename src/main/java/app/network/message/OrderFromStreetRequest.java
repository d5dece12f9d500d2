package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class OrderFromStreetRequest extends MessageCodec {

    public boolean pickup;
    public double latitude;
    public double longitude;
    public int areaId = 5;
    public int zoneId;
    public String address = "";

    public OrderFromStreetRequest() {
        super.messageId = 0x0032;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // Wire order differs from field order: address goes right after pickup, before the
        // coordinates.
        result.append(encodeBoolean(pickup));
        result.append(encodeString(address));
        result.append(encodeDouble(latitude));
        result.append(encodeDouble(longitude));
        // areaId is a short, defaulting to 5.
        result.append(encodeShort(areaId));
        result.append(encodeInt(zoneId));
        return result;
    }
}
