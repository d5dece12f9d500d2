/*
 * Writes a 1 to 4 byte length header in front of each outgoing packet. The length counts the
 * header too, matching LengthHeaderDecoder.
 */
package app.net.codec;

import naga.NIOUtils;
import naga.PacketWriter;

import java.nio.ByteBuffer;

public class LengthHeaderEncoder implements PacketWriter {
    private final boolean bigEndian;
    /**
     * One header buffer, as long as the header, is reused for every packet.
     */
    private final ByteBuffer buffer;

    public LengthHeaderEncoder(int length, boolean bigEndian) {
        if(length < 1 || length > 4)
        {
            throw new IllegalArgumentException("Header must be between 1 and 4 bytes long.");
        }
        else
        {
            this.bigEndian = bigEndian;
            this.buffer = ByteBuffer.allocate(length);
        }
    }


    @Override
    public ByteBuffer[] write(ByteBuffer[] body) {
        this.buffer.clear();
        // For example, a 20-byte body with a 4-byte header is prefixed with 24.
        NIOUtils.setPacketSizeInByteBuffer(this.buffer, this.buffer.capacity(), (int)NIOUtils.remaining(body) + this.buffer.capacity(), this.bigEndian);
        this.buffer.flip();
        return NIOUtils.concat(this.buffer, body);
    }
}
