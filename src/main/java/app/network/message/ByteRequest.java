/*
 * Builds request 74, whose payload is one byte taken from areaId. areaId is 0xFF (255) unless it
 * is set first.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ByteRequest extends MessageCodec {

    public int areaId = 0xFF;

    public ByteRequest() {
        this.messageId = 74;
    }

    @Override
    public ByteQueue createBuffer() {
        return encodeByte(areaId);
    }
}
