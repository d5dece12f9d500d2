/*
 * Decodes id 59 as a short count followed by that many strings, appended to a final list; a count
 * of 0 or less adds nothing.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class StringListMessage extends MessageCodec {
    public final List<String> strings = new ArrayList<>();

    public StringListMessage() {
        messageId = 59;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        int size = readShort(data);
        for (int i = 0; i < size; i++)
            strings.add(readString(data));
    }
}
