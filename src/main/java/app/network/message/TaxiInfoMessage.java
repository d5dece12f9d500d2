/*
 * Decodes message 7 into a flag and one base taxi info record.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.util.ByteQueue;

public class TaxiInfoMessage extends MessageCodec {
    public boolean flag;
    /**
     * This field has no default and stays null until readPayload assigns it.
     */
    public TaxiBaseInfoType taxiInfo;

    public TaxiInfoMessage() {
        this.messageId = 7;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero first byte makes flag true.
        this.flag = readByte(buffer) != 0;
        this.taxiInfo = readTaxiBaseInfo(buffer);
    }
}
