package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DestinationAreaRequest extends MessageCodec {

    public int areaId;

    public DestinationAreaRequest() {
        super.messageId = 0x004e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // areaId is sent as a single byte, though the field is an int.
        result.append(encodeByte(areaId));
        return result;
    }
}
