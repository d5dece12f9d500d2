/*
 * Cuts naga's input stream into packets using a 1 to 4 byte length header whose value includes the
 * header itself. A body of exactly the maximum size is held and joined with the bodies that follow
 * it. nextPacket returns null until a whole packet is buffered.
 */
package app.net.codec;

import naga.NIOUtils;
import naga.PacketReader;

import java.nio.ByteBuffer;

public class LengthHeaderDecoder implements PacketReader {

    private byte[]  pendingBody = null;
    private final boolean bigEndian;
    private final int headerLength;

    public LengthHeaderDecoder(int length, boolean bigEndian) {
        if(length < 1 || length > 4)
            throw new IllegalArgumentException("Header must be between 1 and 4 bytes long.");
        this.bigEndian = bigEndian;
        this.headerLength = length;
    }

    @Override
    public byte[] nextPacket(ByteBuffer in) {
        // Too few bytes for a header; nothing is consumed.
        if(in.remaining() < this.headerLength)
        {
            return null;
        }

        // The mark lets an incomplete body rewind to before the header, so the next call reads the
        // header again.
        in.mark();
        // For example, a 4-byte header holding 10 means a 6-byte body.
        int bodyLength = NIOUtils.getPacketSizeFromByteBuffer(in, this.headerLength, this.bigEndian) - this.headerLength;
        String testMsg = "length: " + bodyLength + " remaining:" + in.remaining();
        if(in.remaining() < bodyLength)
        {
            in.reset();
            return null;
        }

        // a maximum-size body is appended to the held ones and joined with the next one
        if (bodyLength == 49152 - this.headerLength){
            byte[] held = this.pendingBody == null ? new byte[0] : this.pendingBody;
            this.pendingBody = new byte[held.length + bodyLength];
            System.arraycopy(held, 0, this.pendingBody, 0, held.length);
            in.get(this.pendingBody, held.length, bodyLength);
            return null;
        }

        // The first shorter body after held ones completes the message and clears pendingBody.
        if (this.pendingBody != null)
        {
            byte[] tmp = new byte[bodyLength];
            in.get(tmp);
            byte[] joined = new byte[this.pendingBody.length + bodyLength];
            System.arraycopy(this.pendingBody, 0, joined, 0, this.pendingBody.length);
            System.arraycopy(tmp, 0, joined, this.pendingBody.length, bodyLength);
            this.pendingBody = null;
            return joined;
        }

        byte[] body = new byte[bodyLength];
        in.get(body);
        return body;
    }
}
