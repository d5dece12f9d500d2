package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DestinationAreaRequest extends MessageCodec {

    public int amount;

    public DestinationAreaRequest() {
        super.messageId = 0x004e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // amount is sent as a single byte, though the field is an int.
        result.append(encodeByte(amount));
        return result;
    }
}
