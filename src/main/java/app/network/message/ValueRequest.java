/*
 * Builds request 0x0066 whose single payload field is value, written through encodeShort even
 * though the field is an int.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ValueRequest extends MessageCodec {

    public int value;

    public ValueRequest() {
        super.messageId = 0x0066;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeShort(value));
        return result;
    }
}
