/*
 * Builds one area block in the constructor: a title made from the area's zone ids and a horizontal
 * strip with one taxi view per taxi. A tap anywhere on the strip reports a single id to the
 * registered listener. That id is the first zone id, or 0 when the area has none.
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

public class AreaZtpListViewArea extends LinearLayout {

    private final Context context;
    private final AreaShortInfoType area;
    final LinearLayout taxisLayout;

    /**
     * Id reported on any tap of the strip; 0 when the area has no zone ids.
     */
    private int firstTaxiId = 0;

    private TaxiClickListener listener;

    public AreaZtpListViewArea(Context context, AreaShortInfoType area) {
		super(context);

        this.context = context;
        this.area = area;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.area_ztp_list_view_area, this, true);

        taxisLayout = (LinearLayout) findViewById(R.id.view_area_ztp_list_view_layout);
        // The listener field is read at click time, so setListener can be called after
        // construction.
        taxisLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTaxiSelected(firstTaxiId);
                }
            }
        });

        firstTaxiId = 0;
        if (!area.zoneIds.isEmpty()) {
            firstTaxiId = area.zoneIds.get(0);
        }
        final TextView title = (TextView) findViewById(R.id.view_area_ztp_list_view_title);
        title.setText(AreaLabels.joinNames(area.zoneIds, 2));

        // One swatch instance is shared by all taxi views of this area.
        final AreaSwatch taxiSwatch = new AreaSwatch();
        // The minimum strip width leaves room for 6 taxi slots when logged in and 9 otherwise. The
        // dimension is truncated to whole pixels before multiplying, so 40.7 px gives 240 or 360.
        final int max = TaxiState.instance.isLoggedIn() ? 6 : 9;
        final float minWidth = context.getResources().getDimension(R.dimen.area_ztp_taxi_list_item_min_width);
        taxisLayout.setMinimumWidth(max * (int) minWidth);
        for(int j = 0; j < area.taxis.size(); j++) {
            final TaxiShortInfoType taxi = area.taxis.get(j);
            final AreaZtpTaxiView taxiView = new AreaZtpTaxiView(this.context);
            // The taxi's group is passed as the status code, hasSuffix as the bad-order flag and
            // colorGreen as the color value.
            taxiView.bindTaxi(
                taxi.getNumberText(), taxi.group, taxi.hasSuffix, taxi.colorGreen, taxiSwatch
            );
            taxisLayout.addView(taxiView);
        }

	}

    public void setListener(TaxiClickListener listener) {
        this.listener = listener;
    }

    public interface TaxiClickListener {
        public void onTaxiSelected(int taxiId);
    }
}
