/*
 * Decodes reply 233 as a short version followed by a boolean enabled flag. Both fields keep their
 * Java defaults until readPayload runs.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class ConfigReply extends MessageCodec {

    public int version;
    public boolean enabled;
    public ConfigReply() {
        this.messageId = 233;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        version = readShort(buffer);
        enabled = readBoolean(buffer);
    }
}
