/*
 * Encodes message 152 as two dates, with from written before to.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class DateRangeMessage extends MessageCodec {
    /**
     * Both dates default to the moment the object was built, so a range that is never set encodes
     * as two nearly equal times.
     */
    public Date from = new Date();
    public Date to = new Date();

    public DateRangeMessage() {
        this.messageId = 152;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeDate(this.from));
        buffer.append(encodeDate(this.to));
        return buffer;
    }
}
