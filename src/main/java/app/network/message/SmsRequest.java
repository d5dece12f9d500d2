/*
 * Encodes id 18 by copying sms into a TextMessageType, writing that, then appending sms.recipient
 * as a string.
 */
package app.network.message;

import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TextMessageType;

import com.quanenor.terminal.util.ByteQueue;

public class SmsRequest extends MessageCodec {
    public SmsMessageType sms = new SmsMessageType();

    public SmsRequest() {
        messageId = 18;
    }

    @Override
    public ByteQueue createBuffer() {
        TextMessageType msg = new TextMessageType();
        msg.messageId = sms.messageId;
        // senderId is always written as 0 rather than taken from sms; the recipient travels only
        // in the trailing string.
        msg.senderId = 0;
        msg.date = sms.sentDate;
        msg.text = sms.text;
        msg.delivered = sms.delivered;

        ByteQueue data = new ByteQueue();
        data.append(writeTextMessage(msg));
        data.append(encodeString(sms.recipient));
        return data;
    }
}
