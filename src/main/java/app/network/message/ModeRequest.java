/*
 * Builds request 0x0002 carrying mode as one encoded byte; mode is 0 unless the caller sets it.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ModeRequest extends MessageCodec {

    public int mode;

    public ModeRequest() {
        super.messageId = 0x0002;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeByte(mode));
        return result;
    }
}
