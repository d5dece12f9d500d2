package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class AmountRequest2 extends MessageCodec {

    public int amount;

    public AmountRequest2() {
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
