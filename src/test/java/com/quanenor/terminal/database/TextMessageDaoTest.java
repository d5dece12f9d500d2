/*
 * Saves notices through TextMessageDao and checks the unread count, how a repeated save treats the
 * read flag, and which rows survive a full saveAll.
 */
package com.quanenor.terminal.database;

import static org.junit.Assert.assertEquals;

import com.quanenor.terminal.types.TextMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TextMessageDaoTest {

    private static TextMessageType notice(int id, String text) {
        TextMessageType message = new TextMessageType();
        message.messageId = id;
        message.text = text;
        return message;
    }

    @Test
    public void storesNoticesReadsThemBackAndKeepsOnlyTheListedOnes() {
        TextMessageDao dao = new TextMessageDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.saveAll(Arrays.asList(notice(4, "Road closed"), notice(7, "Fair tonight")));
        assertEquals(2, dao.countUnread());

        // Marking 4 read and then saving it again with new text keeps it read, so the count drops
        // to 1.
        dao.markRead(4);
        dao.save(notice(4, "Road open again"));
        assertEquals(1, dao.countUnread());

        // saveAll with only notice 4 removes 7, leaving one row with the new text and no unread
        // ones.
        dao.saveAll(Collections.singletonList(notice(4, "Road open again")));
        assertEquals(1, dao.loadAll().size());
        assertEquals("Road open again", dao.loadAll().get(0).text);
        assertEquals(0, dao.countUnread());
    }
}
