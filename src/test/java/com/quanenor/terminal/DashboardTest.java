/*
 * Checks the dispatch notice screen after connecting. Opening it fetches the server's single
 * notice as unread, opening that notice marks it read, and a notice pushed later by the dispatch
 * side appears as a second, unread row. Unread counts come straight from the app's message store
 * through TextMessageDao, so list contents and stored state are checked together.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatch notices (dashboard), against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Looked up again on every call, so the waitFor lambdas see the list once the dashboard
     * creates it. Before then it returns null.
     */
    private ListView list() {
        return (ListView) run.main.findViewById(R.id.fragment_dashboard_list_lv);
    }

    @Test
    public void listsReadsAndReceivesNotices() throws Exception {
        run = new TerminalRun(6820, 6821, 6822, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // the screen asks the server at once and lists its notice, unread
        run.main.showDashboardView();
        // A separate DAO on the app context lets the test count unread notices without going
        // through the UI.
        TextMessageDao dao = new TextMessageDao(run.app);
        dao.open();
        assertTrue(run.waitFor(() -> list() != null && list().getAdapter().getCount() == 1 && dao.countUnread() == 1, 5000));

        // Clicks row 0 with a null view. The animator should then show child 1, the details page.
        list().performItemClick(null, 0, 0);
        run.idle();
        ViewAnimator pages = (ViewAnimator) run.main.findViewById(R.id.fragment_dashboard_view_viewanimator);
        assertEquals(1, pages.getDisplayedChild());
        View details = run.main.findViewById(R.id.fragment_dashboard_details_details);
        assertEquals("New tariff from the first of the month.", ((TextView) details.findViewById(R.id.message_details_body_tv)).getText().toString());
        assertEquals(0, dao.countUnread());

        // a notice the dispatcher posts now reaches the list
        run.dispatch.sendNotice("Airport rank closed tonight");
        // Two rows but one unread: the first notice stays read, and only the new one counts.
        assertTrue(run.waitFor(() -> list().getAdapter().getCount() == 2 && dao.countUnread() == 1, 5000));
        run.save(run.main, "dashboard");
    }
}
