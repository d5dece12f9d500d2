/*
 * Signs in with shift enrolment turned on in the stored configuration, opens the shift list,
 * enrols in shift 1 and then leaves it. Each round needs two confirmations: first the question,
 * then the server's answer, whose OK reloads the list. After each round the test checks two
 * things: the dispatch server's shift record for driver 17, and the closed flag on the reloaded
 * list item.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;

import com.quanenor.terminal.types.ShiftRecord;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The month's shifts from the server; the driver enrols in one and leaves it again. */
@RunWith(RobolectricTestRunner.class)
public class ShiftsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Linear scan for the adapter position of the shift with this id; returns -1 when none has it.
     * Callers look the position up again at each step, since the list is reloaded between steps.
     */
    private int positionOf(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((ShiftRecord) list.getAdapter().getItem(i)).id == id) return i;
        return -1;
    }

    @Test
    public void theDriverEnrolsInAShiftAndLeavesIt() throws Exception {
        run = new TerminalRun(5860, 5861, 5870, "100017", "1234");
        // the server's configuration lets drivers enrol in shifts
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableEnrollToShift", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.openShifts();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_shift_list_lv) != null, 5000));
        ListView shifts = run.main.findViewById(R.id.fragment_shift_list_lv);
        // the driver looks at next month, then back at this month
        Spinner period = run.main.findViewById(R.id.fragment_shift_list_period_spinner);
        // Waits for session data before touching the period spinner.
        assertTrue(run.waitFor(() -> TaxiState.instance.getSessionData() != null, 10000));
        // Moves to the next period and back, then expects the current month's list to hold exactly
        // two shifts.
        period.setSelection(1);
        run.idle();
        period.setSelection(0);
        assertTrue(run.waitFor(() -> shifts.getAdapter().getCount() == 2, 10000));
        run.save(run.main, "shifts");
        // A null view is enough here: performItemClick only hands the position to the list's
        // item-click listener, which opens the enrolment question.
        shifts.performItemClick(null, positionOf(shifts, 1), 0);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.shiftsOf(17).contains(1L), 10000));
        // the server's answer; OK reloads the list
        assertTrue(run.waitFor(run::dialogShowing, 10000));
        run.confirmDialog();
        // The reloaded item for shift 1 must have closed set after enrolling; after leaving, the
        // check at the end expects it cleared.
        assertTrue(run.waitFor(() -> ((ShiftRecord) shifts.getAdapter().getItem(positionOf(shifts, 1))).closed, 10000));
        shifts.performItemClick(null, positionOf(shifts, 1), 0);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.shiftsOf(17).isEmpty(), 10000));
        assertTrue(run.waitFor(run::dialogShowing, 10000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> !((ShiftRecord) shifts.getAdapter().getItem(positionOf(shifts, 1))).closed, 10000));
    }
}
