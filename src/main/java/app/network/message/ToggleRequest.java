/*
 * Builds request 34 as a boolean followed by a byte. enabled defaults to true and limit to 0xFF
 * (255) when they are not set.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ToggleRequest extends MessageCodec {

    public boolean enabled = true;
    public int limit = 0xFF;

    public ToggleRequest() {
        this.messageId = 34;
    }


    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeBoolean(enabled));
        buffer.append(encodeByte(limit));
        return buffer;

    }
}
