/*
 * Lists the values stored in the "SharedPreferences_MsgTemplates" preferences file as buttons and
 * passes the tapped template text to an optional TemplateSelectListener before dismissing.
 * onCreate reads every entry, turns each value into text and, if any exist, builds a
 * LinearButtonAdapter and installs the click handler. With no entries it shows the empty view
 * instead and creates no adapter. The close button dismisses without calling the listener.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.quanenor.terminal.activity.others.LinearButtonAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TemplatesDialog  extends Dialog {

    private TemplateSelectListener listener = null;

    private final Dialog dialog;
    private final FragmentActivity context;
    /**
     * Filled from the preference values in whatever order the map from getAll iterates.
     */
    private final ArrayList<String> items = new ArrayList<>();
    /**
     * Remains null when there are no templates; the click handler that reads it is only installed
     * after it is created.
     */
    private LinearButtonAdapter adapter = null;

    private TextView emptyView;
    private ListView listView;
    private Button closeButton;

    public TemplatesDialog(FragmentActivity context) {
        super(context);
        this.context = context;
        dialog = this;
    }

    public void setListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_templates);

        // Only the width is forced to fill the parent; the height stays as the layout defines it.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        // Keys are ignored; each value is shown through toString, so entries that are not strings
        // still appear as text.
        SharedPreferences sharedPref = this.context.getSharedPreferences("SharedPreferences_MsgTemplates", Context.MODE_PRIVATE);
        Map<String, ?> preferences = sharedPref.getAll();

        this.emptyView = this.findViewById(R.id.dialog_templates_empty_list);
        this.listView = this.findViewById(R.id.dialog_templates_listview);

        // With at least one entry the list replaces the empty view; otherwise the empty view is
        // shown and the list hidden.
        if (preferences.size() > 0) {
            Iterator<? extends Map.Entry<String, ?>> it = preferences.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ?> pair = it.next();
                this.items.add(pair.getValue().toString());
            }

            this.adapter = new LinearButtonAdapter(this.context, this.items);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (TemplatesDialog.this.listener != null) {
                        // The adapter supplies the text at the tapped position, matching the order
                        // in which items was filled.
                        TemplatesDialog.this.listener.onSelect(TemplatesDialog.this.adapter.getItem(position));
                    }
                    TemplatesDialog.this.dialog.dismiss();
                }
            });

            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
        }
        else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }

        this.closeButton = this.findViewById(R.id.dialog_templates_close_btn);
        // Closes without a callback, so the listener only hears about an actual selection.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplatesDialog.this.dialog.dismiss();
            }
        });
    }

    public interface TemplateSelectListener {
        void onSelect(String selected);
    }

}
