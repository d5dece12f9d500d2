/*
 * Decodes id 105 as a short count followed by that many text messages, read by readTextMessage and
 * appended to the final list; a count of zero or less adds none.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.TextMessageType;

import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class TextMessageListMessage extends MessageCodec {
    public final List<TextMessageType> textMessages = new ArrayList<>();

    public TextMessageListMessage() {
        messageId = 105;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        int size = readShort(data);
        for (int i = 0; i < size; i++)
            textMessages.add(readTextMessage(data));
    }
}
