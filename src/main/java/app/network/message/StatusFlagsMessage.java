/*
 * Encodes message 12 as an int count, three booleans and a short level.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class StatusFlagsMessage extends MessageCodec {
    /**
     * Every field defaults to 0 or false, so an instance that is never set still encodes a full
     * payload of five values.
     */
    public int count = 0;
    public boolean flag = false;
    public boolean active = false;
    public boolean locked = false;
    public int level = 0;

    public StatusFlagsMessage() {
        this.messageId = 12;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeInt(this.count));
        buffer.append(encodeBoolean(this.flag));
        buffer.append(encodeBoolean(this.active));
        buffer.append(encodeBoolean(this.locked));
        buffer.append(encodeShort(this.level));
        return buffer;
    }
}
