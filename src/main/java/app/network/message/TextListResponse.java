/*
 * Decodes response 0x0011 as a short count followed by that many text messages, appended to texts
 * in wire order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class TextListResponse extends MessageCodec {

    /**
     * Final and never cleared, so reparsing the same instance appends after the earlier entries.
     */
    public final List<TextMessageType> texts = new ArrayList<TextMessageType>();

    public TextListResponse() {
        super.messageId = 0x0011;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            TextMessageType txt = readTextMessage(arg);
            texts.add(txt);
        }
    }
}
