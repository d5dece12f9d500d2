/*
 * Shows the given DialogItems in a full-screen list with a close button. onCreate sets up the
 * window, fills the list through DialogItemAdapter and wires both clicks. A tap finds the item by
 * its list position and runs that item's listener, if it has one, after closing. The close button
 * only closes the dialog.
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
import com.quanenor.terminal.activity.others.DialogItem;
import com.quanenor.terminal.activity.others.DialogItemAdapter;

import java.util.ArrayList;

/**
 * Full-screen menu of DialogItems. A tapped item runs its listener and the menu closes.
 */
public class ActionMenuDialog extends Dialog {

    private final FragmentActivity activity;
    /**
     * Kept by reference and handed to the adapter; the click handler indexes this same list by
     * position, so its order must match what the list shows.
     */
    private final ArrayList<DialogItem> items;

    public ActionMenuDialog(FragmentActivity activity, ArrayList<DialogItem> items) {
        super(activity);
        this.activity = activity;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, since Android rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_action_menu);

        // Set after the content view, so the dialog fills the screen instead of taking its
        // layout's size.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        ListView listView = (ListView) findViewById(R.id.dialog_action_menu_listview);
        listView.setAdapter(new DialogItemAdapter(activity, R.layout.adapter_item_dialog_item, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first, so an item that opens another dialog shows it on top.
                dismiss();
                // A null listener is allowed; the tap then only closes the menu.
                DialogItem.ItemListener listener = items.get(position).getListener();
                if (listener != null)
                    listener.onSelected();
            }
        });

        Button closeButton = (Button) findViewById(R.id.dialog_action_menu_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
