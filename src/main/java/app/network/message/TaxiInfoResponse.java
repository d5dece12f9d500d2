/*
 * Decodes id 81 as a success flag followed by one taxi info entry, which is read whatever the
 * flag's value.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.TaxiInfoType;

import com.quanenor.terminal.util.ByteQueue;

public class TaxiInfoResponse extends MessageCodec {
    public boolean success;
    public TaxiInfoType taxiInfo;

    public TaxiInfoResponse() {
        messageId = 81;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        success = readBoolean(data);
        taxiInfo = readTaxiInfo(data);
    }
}
