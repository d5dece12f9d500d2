/*
 * Small colored marker that shows a taxi state code as a background drawable.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quanenor.terminal.R;

public class SummaryTaxiItemView extends LinearLayout {
	private final View itemView;

	public SummaryTaxiItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_area_summary_taxi_item, this, true);

        itemView = findViewById(R.id.view_area_summary_taxi_item);
    }
	
	/**
	 * Codes 0 to 7 and 9 each have a background; code 8 and any other value fall back to offline,
	 * like 0. Unlike the taxi label views, code 9 selects the state_free_on_stand_fake_background
	 * drawable directly, with no configuration check. Returns the view for chaining.
	 */
	public SummaryTaxiItemView setTaxiState(int state){
		switch(state){
		case 0:
			itemView.setBackgroundResource(R.drawable.state_offline_background);
			break;
		case 1:
			itemView.setBackgroundResource(R.drawable.state_stand_by_background);
			break;
		case 2:
			itemView.setBackgroundResource(R.drawable.state_free_background);
			break;
		case 3:
			itemView.setBackgroundResource(R.drawable.state_almost_free_background);
			break;
		case 4:
			itemView.setBackgroundResource(R.drawable.state_busy_background);
			break;
		case 5:
			itemView.setBackgroundResource(R.drawable.state_almost_busy_background);
			break;
		case 6:
			itemView.setBackgroundResource(R.drawable.state_break_background);
			break;
		case 7:
			itemView.setBackgroundResource(R.drawable.state_post_background);
			break;
		case 9:
			itemView.setBackgroundResource(R.drawable.state_free_on_stand_fake_background);
			break;
		default:
			itemView.setBackgroundResource(R.drawable.state_offline_background);
			break;		
		}
		return this;
	}
}
