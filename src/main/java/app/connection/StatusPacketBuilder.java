/*
 * Builds the status header that ConnectionManager prepends to every outgoing message. The fields
 * are written in order: terminalId, stateCode, a constant, flags, sequence and sessionId. The
 * trailing comments on the fields give the width each one is encoded with.
 */
package app.connection;

import app.network.message.MessageCodec;

import com.quanenor.terminal.util.ByteQueue;

public class StatusPacketBuilder {

    public int terminalId = 0;  // short
    public int stateCode  = 0;  // byte
    public int flags = 0;       // int
    public int sequence = 0;    // byte
    public int sessionId = 0;   // short

    public StatusPacketBuilder(int terminalId, int stateCode, int flags, int sequence, int sessionId) {
        this.terminalId = terminalId;
        this.stateCode = stateCode;
        this.flags = flags;
        this.sequence = sequence;
        this.sessionId = sessionId;
    }

    public ByteQueue toPacket() {
        ByteQueue res = new ByteQueue();
        res.append(MessageCodec.encodeShort(this.terminalId));
        res.append(MessageCodec.encodeByte(this.stateCode));
        // The constant byte 2 sits between the state code and the flags and comes from no field.
        res.append(MessageCodec.encodeByte(2));
        res.append(MessageCodec.encodeInt(this.flags));
        res.append(MessageCodec.encodeByte(this.sequence));
        res.append(MessageCodec.encodeShort(this.sessionId));
        return res;
    }
}
