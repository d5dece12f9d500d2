/*
 * Shows the short list of areas in one of four layouts: a plain list, a grid, and two ZTP views
 * chosen by a settings flag, with a button that toggles between the grid and list forms. onResume
 * registers a receiver and starts a timer that asks the connection callbacks for areas. Each
 * AREA_SHORT_INFO_CHANGED broadcast copies TaxiState's areas into the shared list, pushes it to
 * every view and hides the spinner. onPause saves the layout choice, unregisters the receiver and
 * stops the timer.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MapActivityAllTaxis;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.TaxiSearchDialog;
import com.quanenor.terminal.activity.others.AreaAdapter;
import com.quanenor.terminal.activity.others.AreaGridView;
import com.quanenor.terminal.activity.others.AreaZtpListView;
import com.quanenor.terminal.activity.others.AreaZtpView;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AreaListFragment extends Fragment {
	protected FragmentActivity activity;

	protected TerminalBroadcaster broadcaster;
	protected AreaAdapter adapter;

	protected TextView emptyView;
	protected ListView listView;
	protected ScrollView gridLayout;
	protected ImageView typeImage;
	protected ImageView progressImage;
	protected View progressView;
	/**
	 * True selects the grid or the ZTP grid, false the list or the ZTP list. It is overwritten
	 * from preferences on each resume.
	 */
	protected boolean useGridView = true;

	protected AreaGridView gridView;
	protected AreaZtpView ztpView;
	protected AreaZtpListView ztpListView;

	/**
	 * Replaced in onResume and nulled in onPause. onReceive checks it for null to drop late
	 * deliveries.
	 */
	protected AreaShortInfoReceiver receiver = new AreaShortInfoReceiver();

	/**
	 * The spinner must be hidden before updateListVisibility runs, because that method returns
	 * early while the progress view is visible.
	 */
	private void hideProgress() {
		progressView.setVisibility(View.GONE);
		updateListVisibility();
		progressImage.clearAnimation();
	}

	/**
	 * Hides every content view so only the spinner shows. It is called only from onCreateView, so
	 * the first broadcast ends it.
	 */
	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		gridLayout.setVisibility(View.GONE);
		ztpView.setVisibility(View.GONE);
		ztpListView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
	}

	/**
	 * Read once in onCreate from settings. It decides whether the ZTP views replace the plain list
	 * and the grid.
	 */
	protected boolean ztpMode = false;
	/**
	 * A single list instance shared with AreaAdapter by reference, so it is refilled in place and
	 * never reassigned.
	 */
	protected final ArrayList<AreaShortInfoType> areas = new ArrayList<AreaShortInfoType>();
	protected Timer refreshTimer = null;
	protected View mapButton = null;
	protected View searchButton = null;
	protected View typeButton = null;

	private class AreaShortInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiver == null) return;
			if (intent.getAction().equals("com.quanenor.terminal.AREA_SHORT_INFO_CHANGED")) {
				// The refresh runs before hideProgress so that updateListVisibility counts the new
				// adapter contents.
				refreshAreas();
				hideProgress();
			}			
		}
	}
	
	protected void refreshAreas() {
		// Refills the shared list and notifies the adapter. The grid and both ZTP views get the
		// same list through their setters.
		areas.clear();
		areas.addAll(TaxiState.instance.getShortAreas());
		adapter.notifyDataSetChanged();
		gridView.setAreas(areas);
		ztpView.setAreas(areas);
		ztpListView.setAreas(areas);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		broadcaster = new TerminalBroadcaster(activity);
		ztpMode = TerminalSettings.isAreasInZtpModeEnabled();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_area_list, container, false);
		View header = view.findViewById(R.id.fragment_area_list_header);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TerminalBroadcaster broadcaster = new TerminalBroadcaster(getActivity());
				broadcaster.notifyBackButtonPressed();
			}
		});

		// Seeded from the current state so the adapter has data before the first broadcast,
		// although the spinner covers it at first.
		areas.clear();
		areas.addAll(TaxiState.instance.getShortAreas());
		adapter = new AreaAdapter(activity, areas);
		
		emptyView = (TextView) view.findViewById(R.id.fragment_area_list_empty);
		listView = (ListView) view.findViewById(R.id.fragment_area_list_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The list path sends the first zone id of the clicked area. If area details are
				// turned off, or the area has no zone ids, the queue-disabled error is shown
				// instead.
				if (TerminalSettings.isAreaDetailsShown() && adapter.getItem(i) != null && !adapter.getItem(i).zoneIds.isEmpty()) {
					broadcaster.notifyAreaSelected(adapter.getItem(i).zoneIds.get(0));
				} else {
					MyApplication.getInstance().showErrorRes(R.string.queue_disabled);
				}
			}
		});

		gridLayout = (ScrollView) view.findViewById(R.id.fragment_area_list_grid_layout);
		gridView = new AreaGridView(getContext());
		gridLayout.addView(gridView);

		gridView.setListener(new AreaGridView.AreaClickListener() {
			@Override
			public void onSelected(int index) {
				if (TerminalSettings.isAreaDetailsShown()) {
					broadcaster.notifyAreaSelected(index);
				} else {
					MyApplication.getInstance().showErrorRes(R.string.queue_disabled);
				}
			}
		});

		ztpView = (AreaZtpView) view.findViewById(R.id.fragment_area_list_area_ztp_view);
		ztpView.setListener(new AreaZtpView.AreaSelectListener() {
			@Override
			public void onGroupClick(int index) {
				if (TerminalSettings.isAreaDetailsShown()) {
					broadcaster.notifyAreaSelected(index);
				} else {
					MyApplication.getInstance().showErrorRes(R.string.queue_disabled);
				}
			}
		});
		ztpListView = (AreaZtpListView) view.findViewById(R.id.fragment_area_list_area_ztp_list_view);
		ztpListView.setListener(new AreaZtpListView.AreaSelectListener() {
			@Override
			public void onTaxiSelected(int index) {
				if (TerminalSettings.isAreaDetailsShown()) {
					broadcaster.notifyAreaSelected(index);
				} else {
					MyApplication.getInstance().showErrorRes(R.string.queue_disabled);
				}
			}
		});

		mapButton = view.findViewById(R.id.fragment_area_list_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// On SDK level 8 and below the user gets an unavailable-function error instead of
				// the map.
				if (android.os.Build.VERSION.SDK_INT > 8) {
					Intent intent = new Intent(AreaListFragment.this.getActivity(), MapActivityAllTaxis.class);
					startActivity(intent);
				} else {
					MyApplication.getInstance().showErrorRes(R.string.function_unavailable_os_too_old);
				}
			}
		});

		searchButton = view.findViewById(R.id.fragment_area_list_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialog dialog = new TaxiSearchDialog(getActivity());
				dialog.setCancelable(true);
				dialog.show();
			}
		});

		typeButton = view.findViewById(R.id.fragment_area_list_type);
		typeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling only flips the flag and redraws. The choice is saved to preferences in
				// onPause.
				useGridView = !useGridView;
				updateTypeIcon();
				updateListVisibility();
			}
		});

		typeImage = (ImageView) view.findViewById(R.id.fragment_area_list_type_iv);
		progressImage = (ImageView) view.findViewById(R.id.fragment_area_list_progress_iv);
		progressView = view.findViewById(R.id.fragment_area_list_progress);
		// Starts in the loading state. The lookups above must come first, because showProgress
		// touches every content view.
		showProgress();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved before teardown so that onResume can restore it.
		AppPreferences.setUseAreaGridView(useGridView);
		activity.unregisterReceiver(receiver);
		receiver = null;
		stopRefreshTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		receiver = new AreaShortInfoReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.AREA_SHORT_INFO_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		useGridView = AppPreferences.isUseAreaGridView();
		// Below Honeycomb in ZTP mode, the toggle is hidden and the list form is forced,
		// overriding the saved preference.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && ztpMode) {
			typeButton.setVisibility(View.GONE);
			useGridView = false;
		}
		updateTypeIcon();
		// Only the icon is updated here. The visible layout changes when the next broadcast
		// reaches hideProgress or when the toggle is pressed.
		startRefreshTimer();
	}

	// asks the service for fresh area info every 10 seconds
	private void startRefreshTimer() {
		// Runs on the Timer's own thread. The first request goes out 1000 ms after start, then
		// every 10000 ms (1 s, 11 s, 21 s, ...). The cast requires the activity to implement
		// TerminalCallbacks, and a null callbacks object just skips that tick.
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				ConnectionCallbacks callbacks = ((TerminalCallbacks)activity).getConnectionCallbacks();
				if (callbacks != null) {
					callbacks.requestAreas();
				}
			}
		}, 1000, 10000);
	}
	/**
	 * Cancelling and nulling the timer makes a second call do nothing. It also makes
	 * startRefreshTimer build a new Timer, since a cancelled Timer cannot schedule again.
	 */
	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void updateListVisibility() {
		// Layout selection waits while the spinner is up, so a toggle pressed during loading
		// leaves every content view hidden.
		if (progressView.getVisibility() == View.VISIBLE) {
			return;
		}
		
		// Example: with areas present, useGridView true and ztpMode false, only gridLayout shows;
		// with useGridView false and ztpMode true, only ztpListView shows. With no areas, every
		// content view is hidden and the empty text is shown.
		if (adapter.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
			if (useGridView) {
				listView.setVisibility(View.GONE);
				ztpListView.setVisibility(View.GONE);
				if (ztpMode) {
					ztpView.setVisibility(View.VISIBLE);
				} else {
					gridLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (ztpMode) {
					ztpListView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
				}
				gridLayout.setVisibility(View.GONE);
				ztpView.setVisibility(View.GONE);
			}
		} else {
			listView.setVisibility(View.GONE);
			gridLayout.setVisibility(View.GONE);
			ztpView.setVisibility(View.GONE);
			ztpListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the toggle icon from the current flag, so call it after any change to useGridView.
	 */
	private void updateTypeIcon() {
		if (useGridView) {
			typeImage.setImageResource(R.drawable.ic_grid_to_list);
		} else {
			typeImage.setImageResource(R.drawable.ic_list_to_grid);
		}
	}
}
