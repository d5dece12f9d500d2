/*
 * Decodes a body of two consecutive strings into the public fields first and second.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Message 221: string first, string second.
 */
public class StringPairResponse extends MessageCodec {
    public String first = "";
    public String second = "";

    public StringPairResponse() {
        this.messageId = 221;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Wire order matters: the first string read fills first, the next fills second.
        first = readString(buffer);
        second = readString(buffer);
    }
}
