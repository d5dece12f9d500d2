/*
 * Shows a full-screen dialog offering the cancellation reasons from
 * TaxiState.instance.filterMessages(1) and reports the chosen Slot through RejectReasonListener.
 * onCreate fills a ListView with the reasons' labels, then picks one of two blocks. With exactly
 * one reason it shows a yes/no block, and yes reports that reason. Otherwise it shows the list,
 * and tapping a row reports the matching reason. Every path ends by dismissing the dialog, and the
 * no and cancel buttons report nothing.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;
import com.quanenor.terminal.types.Slot;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

public class CancelOrderDialog extends Dialog
{
    /**
     * Receives the Slot chosen in the dialog; it is called before the dialog dismisses itself.
     */
    public interface RejectReasonListener
    {
        void onReasonSelected(Slot reason);
    }

    Button noButton;
    Button yesButton;
    Button cancelButton;

    View multiReasonBlock;
    View singleReasonBlock;

    ListView rejectReasonsList;

    /**
     * Stays null until setReasonListener is called; every selection path checks for null, so a
     * dialog without a listener only dismisses.
     */
    RejectReasonListener reasonListener = null;

    final Dialog dialog;
    final FragmentActivity activity;

    public CancelOrderDialog(FragmentActivity mainActivity)
    {
        super(mainActivity);

        activity = mainActivity;
        dialog = this;
    }

    /**
     * Builds the row labels in the order filterMessages(1) returns them, so row index i stands for
     * the Slot at index i of that list.
     */
    private void loadReasons()
    {
        ArrayList<String> values = new ArrayList<String>(0);
        List<Slot> messages = TaxiState.instance.filterMessages(1);
        for (int i = 0; i < messages.size(); ++i)
            values.add(messages.get(i).label);
        LargeButtonAdapter adapter = new LargeButtonAdapter(activity, values);
        rejectReasonsList.setAdapter(adapter);
    }

    /**
     * Can be set before or after the dialog is shown, because the click handlers read the field
     * only when a click happens.
     */
    public void setReasonListener(RejectReasonListener listener)
    {
        reasonListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; together with the flags below the
        // dialog has no title and fills the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_cancel_order);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        rejectReasonsList = (ListView)findViewById(R.id.dialog_cancel_order_reject_reasons_listview);
        loadReasons();
        rejectReasonsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (reasonListener != null)
                    reasonListener.onReasonSelected(TaxiState.instance.filterMessages(1).get(position));
                dialog.dismiss();
            }
        });

        singleReasonBlock = findViewById(R.id.dialog_cancel_order_single_reason_block);
        multiReasonBlock = findViewById(R.id.dialog_cancel_order_multi_reason_block);

        // Exactly one reason shows the yes/no block; zero or several show the list block, so with
        // no reasons the user sees an empty list.
        if (TaxiState.instance.filterMessages(1).size() == 1)
        {
            singleReasonBlock.setVisibility(View.VISIBLE);
            multiReasonBlock.setVisibility(View.GONE);
        }
        else
        {
            singleReasonBlock.setVisibility(View.GONE);
            multiReasonBlock.setVisibility(View.VISIBLE);
        }

        cancelButton = (Button)findViewById(R.id.dialog_cancel_order_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        yesButton = (Button)findViewById(R.id.dialog_cancel_order_yes_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonListener != null)
                    reasonListener.onReasonSelected(TaxiState.instance.filterMessages(1).get(0));
                dialog.dismiss();
            }
        });

        noButton = (Button)findViewById(R.id.dialog_cancel_order_no_btn);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
