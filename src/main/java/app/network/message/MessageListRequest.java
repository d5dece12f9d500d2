/*
 * Builds request 98 as a short count of messages, followed by each text message encoded in list
 * order.
 */
package app.network.message;

import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class MessageListRequest extends MessageCodec {

        public ArrayList<TextMessageType> messages = new ArrayList<>();
    public MessageListRequest() {
        this.messageId = 98;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        // The count is taken from the list at the moment of encoding, so it matches the number of
        // entries appended after it.
        buffer.append(encodeShort(messages.size()));
        for (TextMessageType message : messages)
            buffer.append(writeTextMessage(message));
        return buffer;
    }
}
