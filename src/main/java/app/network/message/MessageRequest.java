/*
 * Builds request 0x00b2 whose whole payload is text, encoded by encodeString; set text before
 * calling createBuffer.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class MessageRequest extends MessageCodec {

    public String text;

    public MessageRequest() {
        super.messageId = 0x00b2;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeString(text));
        return result;
    }
}
