/*
 * Builds request 0 from seventeen fields written in one fixed order: two doubles, two bytes, three
 * doubles, a short, five booleans, a short, a string, an int and a short.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SettingsRequest extends MessageCodec {
    public double rateA;
    public double rateB;
    public int slotIndex;
    public int slotCount;
    public double weightA;
    public double weightB;
    public double weightC;
    public int mode;
    public boolean enabledA;
    public boolean enabledB;
    public boolean enabledC;
    public boolean enabledD;
    public boolean enabledE;
    public int limit;
    /**
     * label has no initializer, so it is null unless it is set before createBuffer.
     */
    public String label;
    public int code;
    public int level;

    public SettingsRequest() {
        this.messageId = 0;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeDouble(rateA));
        buffer.append(encodeDouble(rateB));
        // slotCount is written before slotIndex, the reverse of the order they are declared in.
        // The buffer order shown here is what gets sent.
        buffer.append(encodeByte(slotCount));
        buffer.append(encodeByte(slotIndex));
        buffer.append(encodeDouble(weightA));
        buffer.append(encodeDouble(weightB));
        buffer.append(encodeDouble(weightC));
        buffer.append(encodeShort(mode));
        buffer.append(encodeBoolean(enabledA));
        buffer.append(encodeBoolean(enabledB));
        buffer.append(encodeBoolean(enabledC));
        buffer.append(encodeBoolean(enabledD));
        buffer.append(encodeBoolean(enabledE));
        buffer.append(encodeShort(limit));
        buffer.append(encodeString(label));
        buffer.append(encodeInt(code));
        buffer.append(encodeShort(level));

        return buffer;
    }
}
