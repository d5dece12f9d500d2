/*
 * Decodes response 0x00ed: a byte and a short are read and dropped, then readTitledCode fills
 * status. Reading them still advances the queue past them.
 */
package app.network.message;

import com.quanenor.terminal.types.LabelCount;
import com.quanenor.terminal.util.ByteQueue;
import app.network.error.MessageParseException;

public class StatusResponse extends MessageCodec {

    public LabelCount status;

    public StatusResponse() {
        super.messageId = 0x00ed;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        readByte(arg);
        readShort(arg);
        status = readTitledCode(arg);
    }
}
