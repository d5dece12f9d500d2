/*
 * Shows the taxis queued in one area, fed by broadcasts that carry a parcelled area record.
 * onResume registers a receiver and starts a spinning progress indicator. Each matching broadcast
 * replaces areaInfo and calls update, which either shows the queue-disabled message or fills the
 * adapter and swaps the spinner for the list or the empty text. onPause unregisters and clears the
 * receiver, so the views change only while the fragment is resumed.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.TaxiAdapter;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.util.AppPreferences;

public class AreaDetailsSimpleFragment extends Fragment {
	private TaxiAdapter adapter;
	private ListView taxisList;
	private TextView emptyView;
	private View progressView;
	protected ImageView progressImage;
	private AreaInfoReceiver receiver = null;
	private FragmentActivity activity;

	/**
	 * Latest area record from a broadcast. It stays null until the first one arrives, and while it
	 * is null update changes nothing, so the spinner keeps running.
	 */
	private AreaInfoType areaInfo = null;

	/**
	 * Used when area queues are turned off in preferences. It hides the list and the spinner and
	 * reuses the empty-text view for the message.
	 */
	private void showQueueDisabled() {
		emptyView.setText(R.string.queue_disabled);
		emptyView.setVisibility(View.VISIBLE);
		taxisList.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();
	}
	
	private void showAreaTaxis() {
		// Cleared first so each broadcast replaces the rows instead of appending to them. The
		// empty text is reset here because showQueueDisabled may have changed it.
		adapter.clear();
		emptyView.setText(R.string.fragment_area_details_no_taxi);
		// The area's enabled flag selects the adapter's alternate time display.
		adapter.setUseAlternateTime(areaInfo.enabled);
		for (TaxiInfoType t : areaInfo.taxis) {
			adapter.add(t);
		}
		// Exactly one of the list or the empty text ends up visible; for example, a record with
		// zero taxis shows the no-taxi message.
		if (areaInfo.taxis.size() > 0) {
			taxisList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			taxisList.setVisibility(View.GONE);
		}
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();
	}
	
	private class AreaInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops deliveries that arrive after onPause has nulled the field.
			if (receiver == null) return;
			if (intent.getAction().equals("com.quanenor.terminal.AREA_INFO_FOR_SIMPLE_FRAGMENT_CHANGED")) {
				areaInfo = intent.getExtras().getParcelable("areaInfo");
				update();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_area_details_simple, container, false);
		taxisList = (ListView) v.findViewById(R.id.fragment_area_details_simple_taxis);
		emptyView = (TextView) v.findViewById(R.id.fragment_area_details_simple_empty_list_tv);
		progressView = v.findViewById(R.id.fragment_area_details_simple_progress);
		progressImage = (ImageView) v.findViewById(R.id.fragment_area_details_simple_progress_iv);
		// Uses the activity captured in onCreate, which runs before onCreateView.
		adapter = new TaxiAdapter(activity, false);
				
		taxisList.setAdapter(adapter);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here and created again in onResume, so each resume/pause pair owns one
		// receiver.
		activity.unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		receiver = new AreaInfoReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.AREA_INFO_FOR_SIMPLE_FRAGMENT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Every resume starts in the loading state until the next broadcast, even if areaInfo is
		// already set.
		emptyView.setVisibility(View.GONE);
		taxisList.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Stores the current record, possibly null, under the same key the broadcast uses.
		bundle.putParcelable("areaInfo", areaInfo);
		super.onSaveInstanceState(bundle);
	}
	
	private void update() {
		// The preference check comes first, so a disabled queue hides the list even when areaInfo
		// holds taxis.
		if (!AppPreferences.isEnableAreaQueue()) {
			showQueueDisabled();
			return;
		}
		if (areaInfo != null) {
			showAreaTaxis();
		}
	}
	
}
