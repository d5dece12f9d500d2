/*
 * Taxi label for the area grid. It sets its text, picks a background from a state code and applies
 * a color through a swatch. The state mapping and the configuration check match those of the
 * on-stand taxi label view.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.AreaSwatch;

public class TaxiGridItemView extends LinearLayout {
	private final TextView label;

	public TaxiGridItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_area_grid_taxi_item, this, true);

        label = (TextView) findViewById(R.id.view_area_grid_taxi_item_tv);
    }
	
	/**
	 * The state code, bad-order flag and color value decide the background; the method returns the
	 * view for chaining.
	 */
	public TaxiGridItemView bindTaxi(String content, int hasSuffix, int group, int state, boolean bad_order, int rgb,
                                     final AreaSwatch taxiSwatch) {
		label.setText(content);
		// Read on each bind; a missing entry defaults to false, and only the exact text true turns
		// the flag on.
		String markTaxisFreeConfig = getContext().getSharedPreferences("SharedPreferences_ConfigurationBundle", 0)
				.getString("MarkTaxisFreeOnStandInTerminal", "false");
		boolean shouldMarkTaxisFree = markTaxisFreeConfig.equals("true");
		switch(state){
		case 0:
			label.setBackgroundResource(R.drawable.state_offline_background);
			break;
		case 1:
			label.setBackgroundResource(R.drawable.state_stand_by_background);
			break;
		case 2:
			// State 2 with the flag on and rgb other than 65535 gets the fake free background;
			// otherwise bad_order picks the bad-order or the plain free background. For example,
			// with the flag on, rgb 65535 and bad_order true, the bad-order background is used.
			if(shouldMarkTaxisFree && rgb != 65535){
				label.setBackgroundResource(R.drawable.state_free_on_stand_fake_background);
            } else {
                label.setBackgroundResource(bad_order ? R.drawable.bad_order_background : R.drawable.state_free_background);
            }
			break;
		case 3:
			label.setBackgroundResource(R.drawable.state_almost_free_background);
			break;
		case 4:
			label.setBackgroundResource(R.drawable.state_busy_background);
			break;
		case 5:
			label.setBackgroundResource(R.drawable.state_almost_busy_background);
			break;
		case 6:
			label.setBackgroundResource(R.drawable.state_break_background);
			break;
		case 7:
			label.setBackgroundResource(R.drawable.state_post_background);
			break;
		// Any unlisted code, including negative ones, uses the offline background.
		default:
			label.setBackgroundResource(R.drawable.state_offline_background);
			break;	
        }
		// The color is applied last, after the background has been set.
		taxiSwatch.setSwatch(label, rgb);
		return this;
	}
}
