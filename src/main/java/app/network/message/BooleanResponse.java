/*
 * Holds a decoded reply whose whole body is a single boolean, stored in result.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Reply 113 to IntPairRequest (112, questionnaire answer): bool result.
 */
public class BooleanResponse extends MessageCodec {
    public boolean result;

    public BooleanResponse() {
        this.messageId = 113;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Reads one boolean from the front of buffer; any MessageParseException from readBoolean
        // propagates to the caller.
        result = readBoolean(buffer);
    }
}
