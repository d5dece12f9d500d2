/*
 * Runs an order end to end against the test servers with the cash-register app installed. The test
 * connects, goes free, and accepts offers until one is active at status 4. Going free again opens
 * a confirmation, a MessageDialog asking for a receipt, and then the ReceiptDialog. That dialog is
 * filled page by page (wait time, price, NIP), and the installed app's request is answered. The
 * ReceiptSummaryDialog's fields and the SMS broadcast carrying its PDF link are then checked.
 * TaxiState is the shared state that every wait polls.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.ReceiptDialog;
import com.quanenor.terminal.activity.dialogs.ReceiptSummaryDialog;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A receipt at the end of an order: price, distance, SMS delivery with the NIP checked, the cash-register app, its summary and the PDF's address to the customer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void receiptGoesThroughTheCashRegisterAndIsShown() throws Exception {
        run = new TerminalRun(5330, 5331, 5430, "100017", "1234");
        run.installCashRegister();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // Offers arrive one by one over the connection. Each NewOrderDialog that is showing is
        // confirmed while the looper idles, and the loop gives up after 30 s; the status check
        // below then proves an order was taken.
        long end = System.currentTimeMillis() + 30000;
        while (TaxiState.instance.getActiveOrder() == null && System.currentTimeMillis() < end) {
            if (ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing()) run.confirmDialog();
            run.idle();
        }
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 5000));

        // ending the order asks for a receipt: CREATE
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && run.dialogShowing(), 5000));
        run.confirmDialog();
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertTrue(receipt instanceof ReceiptDialog);

        // 58 goes into the wait-time keyboard and 12 into the price keyboard, each page being left
        // with the next button; the summary's price text must later contain 58.
        run.typeNumber(receipt.findViewById(R.id.dialog_create_receipt_wait_time_keyboard), "58");
        receipt.findViewById(R.id.dialog_via_finish_next_btn).performClick();
        run.typeNumber(receipt.findViewById(R.id.dialog_enter_price_keyboard), "12");
        receipt.findViewById(R.id.dialog_via_finish_next_btn).performClick();
        run.idle();
        // SMS to the order's phone; a NIP with a wrong check digit is refused
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.dialog_create_receipt_phone_number_group).getVisibility());
        ((EditText) receipt.findViewById(R.id.dialog_create_receipt_nip_et)).setText("1234563219");
        // The first save uses a NIP whose check digit fails the checksum, so the dialog must stay
        // open and show the nip_is_invalid toast; only the valid 1234563218 lets the save close
        // it.
        receipt.findViewById(R.id.dialog_create_receipt_save_btn).performClick();
        run.idle();
        assertEquals(run.app.getString(R.string.nip_is_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(receipt.isShowing());
        ((EditText) receipt.findViewById(R.id.dialog_create_receipt_nip_et)).setText("1234563218");
        receipt.findViewById(R.id.dialog_create_receipt_save_btn).performClick();
        run.idle();
        assertFalse(receipt.isShowing());

        // the cash-register app makes the receipt; the terminal shows its summary
        assertTrue(run.answerActivityRequest());
        Dialog summary = ShadowDialog.getLatestDialog();
        assertTrue(summary instanceof ReceiptSummaryDialog);
        String price = ((TextView) summary.findViewById(R.id.dialog_receipt_summary_price_tv)).getText().toString();
        assertTrue(price, price.contains("58"));
        String plate = ((TextView) summary.findViewById(R.id.dialog_receipt_summary_plate_number_tv)).getText().toString();
        assertEquals("WX 1717A", plate);
        assertEquals("17", ((TextView) summary.findViewById(R.id.dialog_receipt_summary_side_number_tv)).getText().toString());
        String link = ((TextView) summary.findViewById(R.id.dialog_receipt_summary_link_tv)).getText().toString();
        // The pattern leaves only the digits after 17- open, so the check holds whatever number
        // the receipt gets.
        assertTrue(link, link.matches("https://cashregister\\.example\\.com/receipts/17-\\d+\\.pdf"));
        run.saveDialog("receipt-summary");
        // closed: the receipt's PDF goes to the customer by SMS
        summary.dismiss();
        run.idle();
        assertTrue(org.robolectric.Shadows.shadowOf(run.app).getBroadcastIntents().stream().anyMatch(i -> "com.quanenor.terminal.SERVER_SEND_SMS".equals(i.getAction())
                && i.getStringExtra("body").endsWith(" " + link)));
    }
}
