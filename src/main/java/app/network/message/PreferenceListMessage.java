/*
 * Decodes message 95, a boolean flag followed by a counted list of preference records.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class PreferenceListMessage extends MessageCodec {
    public boolean flag = false;
    public final ArrayList<MyPreferenceType> preferences = new ArrayList();

    public PreferenceListMessage() {
        this.messageId = 95;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // The flag comes before the count here, unlike the count-only layout of message 43, so the
        // two codecs read different layouts despite holding the same record type.
        this.flag = readBoolean(buffer);
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            this.preferences.add(readMyPreference(buffer));
        }
    }
}
