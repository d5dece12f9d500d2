/*
 * Builds request 0x0036 from two dates, start then end. Both default to the time the instance was
 * constructed, so they should be set before createBuffer.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class PeriodRequest extends MessageCodec {

    public Date startTime = new Date();
    public Date endTime = new Date();

    public PeriodRequest() {
        super.messageId = 0x0036;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeDate(startTime));
        result.append(encodeDate(endTime));
        return result;
    }
}
