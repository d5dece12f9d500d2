/*
 * Decodes message 43 as a count followed by that many preference records, with no leading flag.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class PreferenceReadMessage extends MessageCodec {
    public final List<MyPreferenceType> preferences = new ArrayList();

    public PreferenceReadMessage() {
        this.messageId = 43;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Records are appended in wire order, and a count of 0 leaves preferences empty.
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            this.preferences.add(readMyPreference(buffer));
        }
    }
}
