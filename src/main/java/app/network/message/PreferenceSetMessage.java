/*
 * Encodes message 94 as a short count followed by each preference record.
 */
package app.network.message;

import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class PreferenceSetMessage extends MessageCodec {
    public ArrayList<MyPreferenceType> preferences = new ArrayList();

    public PreferenceSetMessage() {
        this.messageId = 94;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        // The count comes from the list's own size, so it always matches the records written next;
        // for example, three preferences give a count of 3 and three records.
        buffer.append(encodeShort(this.preferences.size()));
        for (MyPreferenceType preference : this.preferences) {
            buffer.append(writeMyPreference(preference));
        }
        return buffer;
    }
}
