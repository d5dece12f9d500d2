/*
 * Shows a title, a message and the values of an ordered Integer-to-String map as a full-screen
 * list, and reports the tapped row's key and value to an optional ItemSelectListener. Row
 * positions line up with map entries because populateList fills the adapter in the map's iteration
 * order. The click handler then indexes the key and value arrays by that same position. Any row
 * tap dismisses the dialog, as does the cancel button, which does not notify the listener.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.ListDialogAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListDialog extends Dialog {

    ListView listView;
    Button cancelButton;
    TextView titleView;
    TextView messageView;

    ItemSelectListener listener = null;

    /**
     * Alias of this dialog used by the anonymous listeners to dismiss it.
     */
    final Dialog dialog;
    final FragmentActivity activity;

    final String title;
    final String message;
    /**
     * Kept by reference; clicks look entries up by list position, so the map's order and size must
     * not change while the dialog is shown.
     */
    final LinkedHashMap<Integer, String> items;

    public ListDialog(FragmentActivity activity, String title, String message, LinkedHashMap<Integer, String> items) {
        super(activity);
        this.activity = activity;
        this.dialog = this;
        this.title = title;
        this.message = message;
        this.items = items;
    }

    /**
     * Only values go to the adapter; keys are recovered later by position. With {7:"A", 3:"B"} the
     * list shows "A", "B", and tapping position 1 reports key 3 with "B".
     */
    private void populateList() {
        ArrayList<String> listItems = new ArrayList<>(0);
        Iterator<Map.Entry<Integer, String>> it = this.items.entrySet().iterator();
        while (it.hasNext()) {
            listItems.add(it.next().getValue());
        }
        this.listView.setAdapter(new ListDialogAdapter(this.activity, listItems));
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android rejects feature requests once content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_list);

        // Width and height set required to fill parent
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.titleView = this.findViewById(R.id.dialog_list_title);
        this.messageView = this.findViewById(R.id.dialog_list_message);
        this.listView = this.findViewById(R.id.dialog_list_listview);
        this.cancelButton = this.findViewById(R.id.dialog_list_cancel_btn);

        this.titleView.setText(this.title);
        this.messageView.setText(this.message);
        this.populateList();

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ListDialog.this.listener != null) {
                    // Both arrays are rebuilt on every tap in LinkedHashMap order, which is what
                    // keeps the key and value at one index belonging to the same entry.
                    ListDialog.this.listener.onItemSelected((Integer) ListDialog.this.items.keySet().toArray()[position], (String) ListDialog.this.items.values().toArray()[position]);
                }
                ListDialog.this.dialog.dismiss();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a callback, so the listener only ever hears about an actual
                // selection.
                ListDialog.this.dialog.dismiss();
            }
        });
    }

    public interface ItemSelectListener {
        void onItemSelected(Integer key, String value);
    }

}
