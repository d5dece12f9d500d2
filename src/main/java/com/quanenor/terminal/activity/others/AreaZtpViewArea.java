/*
 * Builds one area's tile: a title made from the area's zone names and a grid of TaxiStateView
 * cells, one per taxi, arranged in rows of a fixed column count. The layout is built once, in the
 * constructor, from the area as it was passed in. A click on the group layout reports one id to
 * the GroupClickListener: the area's first zone id, or 0 when the area has no zones. The handler
 * reads the listener field at click time, so a listener set after construction is still used.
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
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.display.AreaSwatch;

import app.session.TaxiState;

public class AreaZtpViewArea extends LinearLayout {

    private final AreaShortInfoType area;
    private final Context context;
    /**
     * Id reported on group clicks; buildLayout sets it before any click can happen.
     */
    private int groupIndex = 0;
    private GroupClickListener listener;
    LinearLayout groupLayout;

    public AreaZtpViewArea(Context context, AreaShortInfoType area) {
        super(context);
        this.context = context;
        this.area = area;
        buildLayout();
    }

    private void buildLayout() {
        LayoutInflater inflater = (LayoutInflater)this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.area_ztp_view_area, this, true);

        TextView groupTitle = (TextView) findViewById(R.id.area_ztp_group_title);

        groupLayout = (LinearLayout) findViewById(R.id.view_area_ztp_group_layout);

        // With no listener set, a click does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGroupClick(groupIndex);
                }
            }
        };

        groupLayout.setOnClickListener(onClickListener);
        // An area with no zones reports 0.
        if (area.zoneIds.isEmpty()) {
            groupIndex = 0;
        } else {
            groupIndex = area.zoneIds.get(0);
        }

        groupTitle.setText(AreaLabels.joinNames(area.zoneIds, 2));

        // The column count does two jobs: it sets the minimum width (count times the item minimum
        // width dimension) and the row break in the loop below. It is 2 when logged in and 4
        // otherwise.
        int minColumnCount = 2;

        if (!TaxiState.instance.isLoggedIn()) {
            minColumnCount = 4;
        }

        groupLayout.setMinimumWidth(minColumnCount * (int) context.getResources().
                getDimension(R.dimen.area_ztp_taxi_item_min_width));

        LinearLayout groupContainer = (LinearLayout) findViewById(R.id.area_ztp_group_container);

        LinearLayout row = null;
        // One swatch instance is shared by every taxi cell in this area.
        AreaSwatch swatch = new AreaSwatch();

        for (int i = 0; i < area.taxis.size(); i++) {
            TaxiShortInfoType taxi = area.taxis.get(i);

            // A new row starts every minColumnCount taxis, and the finished row is added first.
            // With 4 columns and 6 taxis, i=0 opens row one. At i=4 row one is added and row two
            // opens, holding taxis 4 and 5.
            if (i % minColumnCount == 0) {
                if (row != null) {
                    groupContainer.addView(row);
                }

                row = new LinearLayout(context);
                row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                row.setOrientation(HORIZONTAL);
            }
            TaxiStateView view = new TaxiStateView(context);
            view.bind(taxi.getNumberText(), taxi.group, taxi.hasSuffix, taxi.colorGreen, swatch);
            row.addView(view);
        }

        // The loop adds a row only when it opens the next one, so the last row is added here. With
        // no taxis, row stays null and nothing is added.
        if (row != null) {
            groupContainer.addView(row);
        }
    }

    public void setListener(GroupClickListener listener) {
        this.listener = listener;
    }

    public interface GroupClickListener {
        public void onGroupClick(int id);
    }
}
