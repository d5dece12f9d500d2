/*
 * Carries code and enabled in both directions under id 0x0056: createBuffer encodes them and
 * readPayload decodes them, so the two methods must keep the same field order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class CodeRequest extends MessageCodec {

    public String code;
    public boolean enabled;

    public CodeRequest() {
        super.messageId = 0x0056;
    }

    /**
     * Writes code then enabled; readPayload below reads them back in the same order.
     */
    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeString(code));
        result.append(encodeBoolean(enabled));
        return result;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        // Both fields are overwritten in place from the queue.
        code = (readString(arg));
        enabled = (readBoolean(arg));
    }
}
