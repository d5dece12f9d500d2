/*
 * Builds request 108 by encoding, in this order, three strings (name, city, street), two doubles
 * (latitude, longitude) and an int id.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DestinationAddressRequest extends MessageCodec {
    public String name = "";
    public String city = "";
    public String street = "";
    public double latitude = 0;
    public double longitude = 0;
    /**
     * id has no initializer, so it is zero unless set. It is written last, after the coordinates.
     */
    public int id;

    public DestinationAddressRequest() {
        this.messageId = 108;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeString(name));
        buffer.append(encodeString(city));
        buffer.append(encodeString(street));
        buffer.append(encodeDouble(latitude));
        buffer.append(encodeDouble(longitude));
        buffer.append(encodeInt(id));
        return buffer;
    }
}
