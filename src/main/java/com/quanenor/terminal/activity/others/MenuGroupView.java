/*
 * Titled group of menu entries: each constructor stores the title, items and optional info text,
 * then setUp inflates menu_item_group, shows the title, shows or hides the info line and puts the
 * items in a GridView through MenuItemAdapter. Tapping a grid cell runs that MenuItem's action.
 * The fields must be assigned before setUp runs, which is why each constructor calls it last.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.ArrayList;

public class MenuGroupView extends LinearLayout {

    private final Context context;
    private final ArrayList<MenuItem> items;
    private String title = "Unknown";
    /**
     * Empty info hides the info line; the three-argument constructor leaves it empty.
     */
    private String info = "";

    public MenuGroupView(Context context, String title,
                         ArrayList<MenuItem> items) {
        super(context);
        this.context = context;
        this.title = title;
        this.items = items;
        setUp();
    }

    private void setUp() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.menu_item_group, this, true);

        final TextView groupTitle = (TextView) findViewById(R.id.menu_item_group_title);
        groupTitle.setText(title);

        final TextView infoView = (TextView) findViewById(R.id.menu_item_group_info);

        // info.equals throws on null, so the four-argument constructor needs a non-null info.
        if (info.equals("")) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(info);
            infoView.setVisibility(View.VISIBLE);
        }

        final GridView listOfItems = (GridView) findViewById(R.id.menu_item_group_items);
        final MenuItemAdapter adapter = new MenuItemAdapter(context, R.layout.menu_item, items);
        listOfItems.setAdapter(adapter);
        listOfItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item built with a null action throws NullPointerException here when tapped.
                adapter.getItem(position).getAction().run();
            }
        });
    }

    public MenuGroupView(Context context, String title,
                         ArrayList<MenuItem> items, String info) {
        super(context);
        this.context = context;
        this.title = title;
        this.items = items;
        this.info = info;
        setUp();
    }
}
