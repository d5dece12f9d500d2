/*
 * Decodes id 19 as a success flag, a sender string and a text message, then copies the text
 * message into a new SmsMessageType.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TextMessageType;

import com.quanenor.terminal.util.ByteQueue;

public class SmsNotification extends MessageCodec {
    public boolean success;
    public String sender;
    public SmsMessageType sms;

    public SmsNotification() {
        messageId = 19;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        success = readBoolean(data);
        sender = readString(data);
        TextMessageType textMessageType = readTextMessage(data);
        sms = new SmsMessageType();
        sms.messageId = textMessageType.messageId;
        // Numeric sender and recipient ids become decimal strings, so a senderId of 42 gives "42";
        // the top-level sender string read earlier is kept separately.
        sms.sender = String.valueOf(textMessageType.senderId);
        sms.recipient = String.valueOf(textMessageType.recipientId);
        sms.sentDate = textMessageType.date;
        sms.text = textMessageType.text;
        sms.delivered = textMessageType.delivered;
    }
}
