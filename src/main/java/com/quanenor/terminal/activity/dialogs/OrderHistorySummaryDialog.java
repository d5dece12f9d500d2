/*
 * Shows a full-screen, title-less dialog that lists order counts and a money amount, then closes
 * when its OK button is pressed. The constructor only stores the values it receives. onCreate sets
 * up the window, inflates the layout, writes each count into its TextView through showCount, and
 * writes the amount through CurrencyFormat. Nothing is recomputed or checked, so the shown counts
 * need not add up to total.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.CurrencyFormat;

/**
 * Read-only summary of the listed order history: counts per closing kind and the total amount.
 */
public class OrderHistorySummaryDialog extends Dialog {

    /**
     * Used only to resolve the format strings; the dialog is built on the same activity.
     */
    private final FragmentActivity activity;
    private final int total;
    private final int closedOkFromSystem;
    private final int closedOkFromStreet;
    private final int closedNOk;
    private final int closedByTransfer;
    private final int closedByResignation;
    private final int closedByDelete;
    private final int closedByNoTaxi;
    /**
     * Kept raw and formatted as money only when displayed.
     */
    private final double amount;

    public OrderHistorySummaryDialog(FragmentActivity activity, int total, int closedOkFromSystem, int closedOkFromStreet, int closedNOk,
                                     int closedByTransfer, int closedByResignation, int closedByDelete, int closedByNoTaxi, double amount) {
        super(activity);
        this.activity = activity;
        this.total = total;
        this.closedOkFromSystem = closedOkFromSystem;
        this.closedOkFromStreet = closedOkFromStreet;
        this.closedNOk = closedNOk;
        this.closedByTransfer = closedByTransfer;
        this.closedByResignation = closedByResignation;
        this.closedByDelete = closedByDelete;
        this.closedByNoTaxi = closedByNoTaxi;
        this.amount = amount;
    }

    /**
     * Looks the view up in the dialog's content, so it works only after setContentView has run. It
     * passes the count as the single format argument of the string, e.g. a count of 5 fills the
     * placeholder with 5.
     */
    private void showCount(int viewId, int textId, int count) {
        ((TextView) findViewById(viewId)).setText(activity.getString(textId, count));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, otherwise Android throws, so
        // this stays ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_order_history_summary);

        // Applied after setContentView so the window stretches to the whole screen instead of the
        // default dialog size.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        showCount(R.id.dialog_order_history_summary_total_tv, R.string.order_history_summary_total, total);
        showCount(R.id.dialog_order_history_summary_ok_system_tv, R.string.order_history_summary_ok_system, closedOkFromSystem);
        showCount(R.id.dialog_order_history_summary_ok_street_tv, R.string.order_history_summary_ok_street, closedOkFromStreet);
        showCount(R.id.dialog_order_history_summary_nok_tv, R.string.order_history_summary_nok, closedNOk);
        showCount(R.id.dialog_order_history_summary_transfer_tv, R.string.order_history_summary_transfer, closedByTransfer);
        showCount(R.id.dialog_order_history_summary_resignation_tv, R.string.order_history_summary_resignation, closedByResignation);
        showCount(R.id.dialog_order_history_summary_delete_tv, R.string.order_history_summary_delete, closedByDelete);
        showCount(R.id.dialog_order_history_summary_no_taxi_tv, R.string.order_history_summary_no_taxi, closedByNoTaxi);
        ((TextView) findViewById(R.id.dialog_order_history_summary_amount_tv)).setText(
                activity.getString(R.string.order_history_summary_amount, CurrencyFormat.formatMoney(amount)));

        Button okButton = (Button) findViewById(R.id.dialog_order_history_summary_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; no result is passed back to the caller.
                dismiss();
            }
        });
    }
}
