package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.quanenor.terminal.database.SmsMessageDao;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Unread messages shown on the status bar until read; one message of a thread deleted. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeleteTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /** Whether the status bar's SMS indicator shows this background (it blinks while messages are unread). */
    private boolean sms(int background) {
        View sms = run.main.findViewById(R.id.fragment_status_bar_sms);
        // True only when the view exists, is on screen and its background was created from the
        // given drawable resource; since the indicator swaps backgrounds while blinking, callers
        // poll instead of checking once.
        return sms != null && sms.isShown() && sms.getBackground() != null && shadowOf(sms.getBackground()).getCreatedFromResId() == background;
    }

    @Test
    public void unreadMessagesOnTheStatusBarAndOneMessageDeleted() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.dispatch.sendMessage(17, "Call the office");
        run.dispatch.sendMessage(17, "Take the tunnel");
        // The DAO is opened on the app context so it reads the database the app writes; open()
        // must come before any count or load.
        SmsMessageDao dao = new SmsMessageDao(run.app);
        dao.open();
        assertTrue(run.waitFor(() -> dao.countUnread() == 2, 5000));
        assertTrue(run.waitFor(() -> sms(R.drawable.background_c_selector), 3000));

        // read: the indicator stops
        run.main.showMessageView();
        run.idle();
        ((ListView) run.main.findViewById(R.id.fragment_message_thread_list_lv)).performItemClick(null, 0, 0);
        assertTrue(run.waitFor(() -> dao.countUnread() == 0, 5000));
        // assertFalse over a 1.5 s wait checks that the unread background does not show at any
        // poll in that span.
        assertFalse(run.waitFor(() -> sms(R.drawable.background_c_selector), 1500));

        // the first message deleted from its context menu; the other stays
        ListView thread = run.main.findViewById(R.id.fragment_message_list_lv);
        assertTrue(run.waitFor(() -> thread.getChildCount() == 2, 5000));
        // The long click opens the message's context menu as an AlertDialog, and its first list
        // item deletes the message.
        thread.getChildAt(0).performLongClick();
        run.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        run.idle();
        assertEquals(1, thread.getAdapter().getCount());
        // Reading the thread back from the DAO shows that the delete reached the database and not
        // just the adapter.
        assertEquals(1, dao.loadThread("65535").size());
        assertEquals("Take the tunnel", dao.loadThread("65535").get(0).getContent());
    }
}
