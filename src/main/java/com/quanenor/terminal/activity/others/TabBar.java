/*
 * Horizontal bar with one tab per fragment name given to setItems except StartFrag, each labelled
 * by getTabTitle and given an equal share of the width. Tapping a tab sends its fragment name
 * through TerminalBroadcaster.notifyCurrentFragmentSet; the bar does not highlight on a tap, and
 * setCurrentItem must be called to mark the chosen tab. items and the children of itemsLayout are
 * filled together, so an index means the same tab in both, and setItems must run before
 * setCurrentItem.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;
import java.util.List;

public class TabBar extends LinearLayout {

    /**
     * Created from the view's context in the constructor and used by every tab click.
     */
    private final TerminalBroadcaster controller;
    private List<String> items;
    final LinearLayout itemsLayout;
    /**
     * After setItems it holds the last tab's name, which a click on the bar's own layout sends.
     */
    private String selectedItem; //used in onClick

    /**
     * Returns a color resource id: c for MyOrderSimpleFrag and d for any other name; it is used
     * only as the selected tab's background.
     */
    private int getTabColor(String fragName) {
        if (fragName.compareTo("MyOrderSimpleFrag") == 0) {
            return R.color.c;
        }

        return R.color.d;
    }

    /**
     * Each check compares the whole name, so the result is the title of the matching fragment or
     * Unknown; most titles are uppercased, while the ORDER and RESERVATION strings are used as
     * stored, and a null fragName throws.
     */
    public static String getTabTitle(Context context, String fragName) {

        String r = "Unknown";

        if (fragName.compareTo("StartFrag") == 0) {
            r = context.getResources().getString(R.string.fragment_statistics_main_header).toUpperCase();
        }

        if (fragName.compareTo("AreaSummarySimpleFrag") == 0) {
            r = context.getResources().getString(R.string.areas).toUpperCase();
        }

        if (fragName.compareTo("StockListSimpleFrag") == 0) {
            r = context.getResources().getString(R.string.stock).toUpperCase();
        }

        if (fragName.compareTo("MyOrderSimpleFrag") == 0) {
            r = context.getResources().getString(R.string.ORDER);
        }

        if (fragName.compareTo("MyReservationSimpleFrag") == 0) {
            r = context.getResources().getString(R.string.RESERVATION);
        }

        if (fragName.compareTo("AreaDetailsSimpleFrag") == 0) {
            r = context.getResources().getString(R.string.taxis_in_area).toUpperCase();
        }

        return r;
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new TerminalBroadcaster(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_bar, this, true);

        itemsLayout = (LinearLayout) findViewById(R.id.tab_bar_items_layout);
    }


    /**
     * An index past the last tab selects none and shows every tab disabled; items.get is reached
     * only when the index matches a child, so it stays in range.
     */
    public void setCurrentItem(int newCurrentItem) {

        for (int i = 0; i < itemsLayout.getChildCount(); i++) {

            TextView v = (TextView) itemsLayout.getChildAt(i);

            if (i == newCurrentItem) {
                v.setTextColor(getResources().getColor(R.color.tab_bar_item_enabled));
                v.setBackgroundResource( getTabColor(items.get(newCurrentItem)) );

            } else {
                v.setTextColor(getResources().getColor(R.color.tab_bar_item_disabled));
                // Other tabs go back to the selector background, since a tab selected earlier
                // still has its colored one.
                v.setBackgroundResource(R.drawable.background_e_selector);
            }
        }
    }


    public void setItems(final List<String> i) {

        // A fresh list replaces the old one, so indexes restart at 0 and match the children
        // rebuilt below.
        items = new ArrayList<String>();

        boolean isFirst = true;
        itemsLayout.removeAllViews();

        for (final String tabName : i) {

            if ("StartFrag".equals(tabName)) continue; //dont create tab for StartFrag

            TextView label = new TextView(getContext());

            label.setTextAppearance(getContext(), R.style.TabBarItem);

            // Width 0 with weight 1 splits the width evenly; e.g. three tabs each take a third of
            // what remains after margins.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

            // Only tabs after the first get a left margin, giving gaps between tabs but none at
            // the start.
            if (!isFirst)
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_smallest), 0, 0, 0);

            label.setLayoutParams(layoutParams);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium));

            label.setTypeface(MyApplication.getInstance().getRegularTypeface());

            label.setText(getTabTitle(getContext(), tabName));
            label.setBackgroundResource(R.drawable.background_e_selector);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);

            // tabName is final for each iteration, so each listener sends its own tab's name.
            label.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    controller.notifyCurrentFragmentSet(tabName);
                }
            });

            itemsLayout.addView(label);
            items.add(tabName);

            isFirst = false;
            selectedItem = tabName;
        }

        //last item
        itemsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedItem is read at click time; if no tab was created, this sends the value
                // from an earlier setItems call, or null.
                controller.notifyCurrentFragmentSet(selectedItem);
            }
        });
    }
}
