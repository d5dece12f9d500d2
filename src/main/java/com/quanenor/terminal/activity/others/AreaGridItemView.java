/*
 * Grid cell for one queue area: setArea shows the zone names joined by line breaks, optionally the
 * queue count, and a TaxiGridItemView for each taxi, and remembers the area's first zone id. A
 * click on the inner layout reports that id to the listener set through setListener, so a click
 * before setArea reports 0.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.types.TaxiShortInfoType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.FlowLayout;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.display.AreaSwatch;

public class AreaGridItemView extends LinearLayout {

    private final TextView numberView;
    private final FlowLayout taxisLayout;

    private int index = 0; // first zone id of the area
    private AreaShortInfoType area;
    private LinearLayout layout;
    private OnAreaClickListener listener;

    public AreaGridItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_area_grid_item, this, true);

        numberView = (TextView) findViewById(R.id.view_area_grid_item_number);
        taxisLayout = (FlowLayout) findViewById(R.id.view_area_grid_item_taxis);
        layout = (LinearLayout) findViewById(R.id.view_area_grid_item_layout);

        // The listener field is read at click time, so setListener can be called at any point;
        // clicks with no listener are ignored.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(AreaGridItemView.this.index);
                }
            }
        });
    }

    private String formatLabel(AreaShortInfoType area) {

        // Up to two zone names separated by newlines; the queue count line is left out when either
        // the global or the grid-only hide flag is on.
        final String label = AreaLabels.joinNamesWithSeparator(area.zoneIds, 2, "\n");
        return (AppPreferences.isHideAreaStatistic() || AppPreferences.isHideAreaStatisticInGridView()) ?
                label : label + "\n(" + area.queueCount + ")";
    }

    public AreaGridItemView setArea(AreaShortInfoType newArea) {

        area = newArea;

        index = 0; // stays 0 when the area has no zone ids
        if (!area.zoneIds.isEmpty()) {
            index = area.zoneIds.get(0);
        }

        numberView.setText(formatLabel(area));
        // A cell can be rebound to another area, so the old taxi views are removed first.
        taxisLayout.removeAllViews();

        // A fresh swatch for each bind, shared by every taxi view of this cell.
        final AreaSwatch swatch = new AreaSwatch();
        for (final TaxiShortInfoType taxi : area.taxis) {
            final TaxiGridItemView view = new TaxiGridItemView(getContext());
            view.bindTaxi(taxi.getNumberText(), taxi.sortOrder, taxi.alpha, taxi.group, taxi.hasSuffix, taxi.colorGreen, swatch);
            taxisLayout.addView(view);
        }

        // Returns this so creation and binding can be chained.
        return this;
    }

    public void setListener(OnAreaClickListener l) {
        listener = l;
    }

    public interface OnAreaClickListener {
        /**
         * @param areaNumber first zone id of the area, or 0 if it has none
         */
        void onSelected(final int areaNumber);
    }
}
