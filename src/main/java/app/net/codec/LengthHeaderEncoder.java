package app.net.codec;

import g.g_2;
import g.i_2;

import java.nio.ByteBuffer;

public class LengthHeaderEncoder implements i_2 {
    private final boolean bigEndian;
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
    public ByteBuffer[] a(ByteBuffer[] body) {
        this.buffer.clear();
        g_2.i(this.buffer, this.buffer.capacity(), (int)g_2.h(body) + this.buffer.capacity(), this.bigEndian);
        this.buffer.flip();
        return g_2.d(this.buffer, body);
    }
}
