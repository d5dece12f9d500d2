/*
 * Encodes message 32 as the enabled flag, which is true by default, followed by a constant byte of
 * 255.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class FlagMessage extends MessageCodec {
    public boolean enabled = true;

    public FlagMessage() {
        this.messageId = 32;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeBoolean(this.enabled));
        buffer.append(encodeByte(255));
        return buffer;
    }
}
