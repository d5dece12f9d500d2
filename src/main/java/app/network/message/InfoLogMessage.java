/*
 * Decodes message 162 into one info log record.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.util.ByteQueue;

public class InfoLogMessage extends MessageCodec {
    /**
     * Starts as an empty record so the field is never null before decoding, and readPayload
     * replaces the object rather than filling it in.
     */
    public InfoLogType infoLog = new InfoLogType();

    public InfoLogMessage() {
        this.messageId = 162;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        this.infoLog = readInfoLog(buffer);
    }
}
