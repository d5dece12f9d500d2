package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.util.ConnectivityChecks;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Instructions and questionnaires, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Looks the list up again on each call, since switching screens replaces the views; it returns
     * null while that fragment is not shown.
     */
    private ListView list(int id) {
        return (ListView) run.main.findViewById(id);
    }

    @Test
    public void showsInstructionsAndAnswersAQuestionnaire() throws Exception {
        run = new TerminalRun(6830, 6831, 6832, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // asking for the instructions keeps the driver signed in
        run.main.showInstructionView();
        assertTrue(run.waitFor(() -> list(R.id.fragment_instruction_list_lv) != null && list(R.id.fragment_instruction_list_lv).getAdapter().getCount() == 1, 5000));
        // ListView.performItemClick with a null view runs the list's click listener for position 0
        // without needing a child view.
        list(R.id.fragment_instruction_list_lv).performItemClick(null, 0, 0);
        run.idle();
        View details = run.main.findViewById(R.id.fragment_instruction_details_details);
        assertEquals("Roadworks on Marszalkowska until Friday.", ((TextView) details.findViewById(R.id.message_details_body_tv)).getText().toString());
        run.idle();
        assertTrue(ConnectivityChecks.isTerminalConnected());
        assertEquals(1, run.dispatch.stateOf(17));

        // the answer goes to the server, and the reloaded list shows it
        run.main.showQuestionnairesList();
        assertTrue(run.waitFor(() -> list(R.id.fragment_questionnaires_list_lv) != null && list(R.id.fragment_questionnaires_list_lv).getAdapter().getCount() == 1, 5000));
        list(R.id.fragment_questionnaires_list_lv).performItemClick(null, 0, 0);
        run.idle();
        // The response view stays hidden while the questionnaire has no answer.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_questionnaire_details_response).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_questionnaire_details_yes_btn).performClick();
        String answered = run.app.getString(R.string.yours_response) + " " + run.app.getString(R.string.YES);
        // Each poll reopens the questionnaire, reads its response view and dismisses the dialog so
        // dialogs do not pile up; the poll ends when the view shows the localized 'your response'
        // text followed by YES.
        assertTrue(run.waitFor(() -> {
            list(R.id.fragment_questionnaires_list_lv).performItemClick(null, 0, 0);
            TextView response = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_questionnaire_details_response);
            ShadowDialog.getLatestDialog().dismiss();
            return response.getVisibility() == View.VISIBLE && answered.equals(response.getText().toString());
        }, 5000));
    }
}
