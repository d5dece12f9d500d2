/*
 * Decodes response 0x00fd as a short count of text messages, converting each one into an
 * SmsMessageType that is appended to messages.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class SmsListResponse extends MessageCodec {

    public final List<SmsMessageType> messages = new ArrayList<SmsMessageType>();

    public SmsListResponse() {
        super.messageId = 0x00fd;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            TextMessageType msg = readTextMessage(arg);
            // A new SmsMessageType is built for each record, and only the six assigned fields are
            // copied into it.
            SmsMessageType m = new SmsMessageType();
            m.messageId = msg.messageId;
            // The numeric ids become strings via String.valueOf, so an id of 42 is stored as "42".
            m.sender = String.valueOf(msg.senderId);
            m.recipient = String.valueOf(msg.recipientId);
            m.sentDate = msg.date;
            m.text = msg.text;
            m.delivered = msg.delivered;
            messages.add(m);
        }
    }
}
