/*
 * Runs a company-register server next to a terminal session. The test fills the bill form with a
 * price of 120 and a tax number, lets the register fill in the company, and creates the bill
 * through two confirmation dialogs. The bill that run.dispatch records is then looked up by its
 * number in the history list, for several periods picked on the spinner. Both servers are held in
 * fields so @After can stop them. The preferences are written before start(), so the lookup
 * address and bill switches are stored when the session begins.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.types.BillHistoryType;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import companies.CompanyServer;

/** A bill: company found by NIP (the server doesn't know it, the company register does), price over 99 confirmed, bill now; then in the history. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {

    private TerminalRun run;
    private CompanyServer companies;

    @After
    public void stop() {
        run.stop();
        companies.stop();
    }

    private String text(int id) {
        return ((TextView) run.main.findViewById(id)).getText().toString();
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)).getText().toString();
    }

    /**
     * Builds each row view from the adapter instead of reading the list's children, so rows that
     * were never laid out are still found; returns null when no row carries the number.
     */
    private static View rowOf(ListView list, String number) {
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            View row = list.getAdapter().getView(k, null, list);
            if (((TextView) row.findViewById(R.id.history_item_adapter_bill_number)).getText().toString().equals(number)) return row;
        }
        return null;
    }

    @Test
    public void billWithTheCompanyFoundByNipReachesTheServer() throws Exception {
        companies = CompanyServer.start(5450, Paths.get("stubs/companies/data.txt"));
        run = new TerminalRun(5350, 5351, 5451, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("pref_key_company_lookup_address", "http://127.0.0.1:" + companies.port()).commit();
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("BillNowEnabled", "true").putString("BillCollectiveEnabled", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showBill();
        run.idle();
        ((EditText) run.main.findViewById(R.id.fragment_bill_price_et)).setText("120");
        ((EditText) run.main.findViewById(R.id.fragment_bill_nip_et)).setText("5260250274");
        run.click(run.main, R.id.fragment_bill_nip_find_button);
        // The lookup answers asynchronously; the test waits for the city, then reads the other
        // fields once it has arrived.
        assertTrue(run.waitFor(() -> text(R.id.fragment_bill_city_et).equals("Warszawa"), 10000));
        assertEquals("Miejskie Przedsiebiorstwo Taksowkowe Sp. z o.o.", text(R.id.fragment_bill_name_et));
        assertEquals("02-021", text(R.id.fragment_bill_post_code_et));

        run.click(run.main, R.id.create_btn);
        // 120 is over 99, so the first dialog asks to confirm the price before the
        // collective-invoice question.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog && run.dialogShowing());   // over 99: sure?
        run.confirmDialog();
        assertEquals(run.app.getString(R.string.bill_ask_if_collective_invoice), dialogText());
        run.confirmDialog();                                                                           // now, not collective
        assertTrue(run.waitFor(() -> run.dialogShowing() && dialogText().equals(run.app.getString(R.string.bill_created)), 10000));

        List<Map<String, String>> bills = run.dispatch.bills();
        // The last bill recorded is taken as the one just created.
        Map<String, String> bill = bills.get(bills.size() - 1);
        assertEquals("5260250274", bill.get("nip"));
        assertEquals("Miejskie Przedsiebiorstwo Taksowkowe Sp. z o.o.", bill.get("name"));
        assertEquals(120.0, Double.parseDouble(bill.get("amount")), 0.001);
        assertEquals("false", bill.get("collective"));
        // The part of the number after its last hyphen is read as a time in milliseconds, for
        // comparison with the history row below.
        long made = Long.parseLong(bill.get("number").substring(bill.get("number").lastIndexOf('-') + 1));   // the stand-in's clock

        // bill history for the current month: the server lists the new bill; its download opens the bill's address
        run.confirmDialog();
        run.main.showBillHistory();
        run.idle();
        ((Spinner) run.main.findViewById(R.id.activity_history_spinner)).setSelection(2);
        ListView list = run.main.findViewById(R.id.activity_history_lv);
        assertTrue(run.waitFor(() -> rowOf(list, bill.get("number")) != null, 10000));
        // The history row's creation time must lie within one second of that value.
        for (int k = 0; k < list.getAdapter().getCount(); k++) {   // dated by the clock, not in whole minutes
            BillHistoryType row = (BillHistoryType) list.getAdapter().getItem(k);
            if (row.billNumber.equals(bill.get("number"))) assertTrue(Math.abs(made - row.created.getTime()) < 1000);
        }
        rowOf(list, bill.get("number")).findViewById(R.id.history_item_adapter_download_btn).performClick();
        Intent open = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The data string is passed as the message, so a failing check shows the address that was
        // actually opened.
        assertTrue(open.getDataString(), open.getDataString().endsWith("b=" + bill.get("number")));

        // and for the current week (in Robolectric's en-US, weeks start on Sunday), after a month without it
        Spinner periods = run.main.findViewById(R.id.activity_history_spinner);
        // Each selection reloads the list, so the test waits for the bill to disappear and then to
        // reappear instead of reading the list at once.
        periods.setSelection(3);
        assertTrue(run.waitFor(() -> rowOf(list, bill.get("number")) == null, 10000));
        periods.setSelection(1);
        assertTrue(run.waitFor(() -> rowOf(list, bill.get("number")) != null, 10000));
    }
}
