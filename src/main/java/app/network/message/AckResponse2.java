/*
 * Decodes response 0x001f, whose payload is two big integers read through RsaCodec; both values
 * are read and then discarded.
 */
package app.network.message;

import crypto.rsa.RsaCodec;
import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class AckResponse2 extends MessageCodec {

    public AckResponse2() {
        super.messageId = 0x001f;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        RsaCodec.readBigInteger(arg);
        RsaCodec.readBigInteger(arg);
    }
}
