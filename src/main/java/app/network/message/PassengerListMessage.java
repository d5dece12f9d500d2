/*
 * Decodes id 53 into order tickets held in a final list that readPayload only ever appends to.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.OrderTicket;

import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class PassengerListMessage extends MessageCodec {
    public final List<OrderTicket> passengers = new ArrayList<>();

    public PassengerListMessage() {
        messageId = 53;
    }

    /**
     * A short count, then that many entries read by readOrderTicket into OrderTicket.
     */
    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        // Entries are appended, so reading twice into one instance keeps the first batch; a count
        // of 0 or below leaves the list unchanged.
        int size = readShort(data);
        for (int i = 0; i < size; i++)
            passengers.add(readOrderTicket(data));
    }
}
