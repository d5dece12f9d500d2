/*
 * Decodes response 0x008f: a byte for ok, where any nonzero value is true, then an int and an
 * order id that are dropped, then timeout.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class OkTimeoutResponse extends MessageCodec {

    public boolean ok;
    public int timeout;

    public OkTimeoutResponse() {
        super.messageId = 0x008f;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        ok = (readByte(arg)) == 0 ? false : true;
        readInt(arg);
        readOrderId(arg);
        timeout = readInt(arg);
    }
}
