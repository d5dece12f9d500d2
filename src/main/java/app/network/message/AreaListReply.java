/*
 * Decodes reply 35 as a short count followed by that many area info records, which are appended to
 * areas in the order they arrive on the wire.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class AreaListReply extends MessageCodec {

    /**
     * Records are only ever appended and the list is never cleared, so calling readPayload twice
     * on one object keeps the first call's entries.
     */
    public final List<AreaInfoType> areas = new ArrayList<>();
    public AreaListReply() {
        this.messageId = 35;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
            areas.add(readAreaInfo(buffer));
    }
}
