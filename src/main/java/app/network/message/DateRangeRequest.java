/*
 * Builds request 114 by encoding two dates, from and then to. Each date defaults to the moment the
 * object was constructed, so an unset range spans almost no time.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class DateRangeRequest extends MessageCodec {

        public Date from = new Date();
        public Date to = new Date();

    public DateRangeRequest() {
        this.messageId = 114;
    }


    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeDate(from));
        buffer.append(encodeDate(to));
        return buffer;
    }
}
