/*
 * Encodes id 122 with a body that is whatever writeNamedFields produces for info; info has no
 * default value and starts null.
 */
package app.network.message;

import com.quanenor.terminal.types.DriverInfo;

import com.quanenor.terminal.util.ByteQueue;

public class DriverInfoRequest extends MessageCodec {
    public DriverInfo info;

    public DriverInfoRequest() {
        messageId = 122;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(writeNamedFields(info));
        return data;
    }
}
