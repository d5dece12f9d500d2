package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class TextRequest extends MessageCodec {

    public String phone;
    public String nip;
    public int billCompanyId;
    public int billGroupId;

    public TextRequest() {
        super.messageId = 0x0016;
    }

    @Override
    public ByteQueue createBuffer() {
        // Strings go first, then billCompanyId and billGroupId as ints; this order is the wire layout.
        ByteQueue result = new ByteQueue();
        result.append(encodeString(phone));
        result.append(encodeString(nip));
        result.append(encodeInt(billCompanyId));
        result.append(encodeInt(billGroupId));
        return result;
    }
}
