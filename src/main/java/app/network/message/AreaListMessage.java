/*
 * Decodes message 33, a list of areas in which each area is a nested run of counts, zone ids and
 * taxi records, all read from one buffer in a fixed order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.types.TaxiShortInfoType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class AreaListMessage extends MessageCodec {
    /**
     * Only readPayload fills this list, and it appends in wire order, so a fresh instance per
     * decode holds exactly one message's areas.
     */
    public final List<AreaShortInfoType> areas = new ArrayList();

    public AreaListMessage() {
        this.messageId = 33;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // An area count of 0 reads nothing more and leaves areas empty.
        int areaCount = readCount(buffer);
        for (int i = 0; i < areaCount; i++) {
            AreaShortInfoType area = new AreaShortInfoType();
            int zoneCount = readCount(buffer);
            // Each zone id is a single byte, so a zone count of 3 reads exactly three bytes before
            // freeCount.
            for (int j = 0; j < zoneCount; j++) {
                area.zoneIds.add(readByte(buffer));
            }
            // These counters and the taxi list must stay in this order, because swapping any two
            // reads shifts every later field.
            area.freeCount = readCount(buffer);
            area.occupiedCount = readCount(buffer);
            int taxiCount = readCount(buffer);
            for (int j = 0; j < taxiCount; j++) {
                TaxiShortInfoType taxi = readTaxiShortInfo(buffer);
                area.taxis.add(taxi);
            }
            area.totalCount = readCount(buffer);
            area.queueCount = readCount(buffer);
            area.queueLimit = readCount(buffer);
            this.areas.add(area);
        }
    }
}
