/*
 * Decodes reply 93 as a short-counted list of preferences, then a short-counted list of int ids.
 * It then flags each preference whose id appears in that second list.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class PreferenceListReply extends MessageCodec {

    public final ArrayList<MyPreferenceType> preferences = new ArrayList<>();
    public PreferenceListReply() {
        this.messageId = 93;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
            preferences.add(readMyPreference(buffer));
        // The ids are kept only in this local list. For example, ids [4, 9] set active on
        // preferences 4 and 9 and leave every other preference as it was read.
        ArrayList<Integer> prefs = new ArrayList<>();
        n = readShort(buffer);
        for (int i = 0; i < n; i++)
            prefs.add(readInt(buffer));
        // mark the preferences whose id is in the second list
        for (MyPreferenceType p : preferences)
            if (prefs.contains(p.id))
                p.active = true;
    }
}
