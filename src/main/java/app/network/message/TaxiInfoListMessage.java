/*
 * Decodes id 5 as a short count and then that many entries read by readTaxiInfo; entries are
 * appended to the final list, so a second read adds to the first.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.TaxiInfoType;

import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class TaxiInfoListMessage extends MessageCodec {
    public final List<TaxiInfoType> taxiInfos = new ArrayList<>();

    public TaxiInfoListMessage() {
        messageId = 5;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        int size = readShort(data);
        for (int i = 0; i < size; i++)
            taxiInfos.add(readTaxiInfo(data));
    }
}
