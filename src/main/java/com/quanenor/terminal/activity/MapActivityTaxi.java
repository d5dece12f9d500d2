/*
 * Follows one taxi, given by the taxiId extra, on the map. onCreate reads the lat, lng, state and
 * isPanicAppeal extras, and once the style loads a starting position is drawn if the id and both
 * coordinates are positive. While started, a timer asks the bound service for that taxi's position
 * every ten seconds. While resumed, position broadcasts carrying a matching index replace the
 * drawn taxi and move the camera to it. Drawing is skipped when the preference hides taxis in the
 * terminal, unless the activity was opened for a panic appeal.
 */
package com.quanenor.terminal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.TaxiPositionType;
import com.quanenor.terminal.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivityTaxi extends MapActivity {

	protected Timer refreshTimer = null;
	private final TaxiPositionReceiver positionReceiver = new TaxiPositionReceiver();

	/**
	 * Zero means no taxi. It is assigned only in applyExtras, so the timer requests nothing until
	 * the map style has loaded.
	 */
	private int taxiId;
	/**
	 * When true, the taxi is drawn even if the preference hides taxis.
	 */
	private boolean panicAppeal = false;

	private class TaxiPositionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			String msg = "onReceive " + intent.getAction();

			if (mapView != null) {

				if (action.equals("com.quanenor.terminal.TAXI_POSITION_RECEIVED")) {

					try {
						TaxiPositionType position = intent.getParcelableExtra("position");

						// Positions for other taxis, or a missing parcel, are ignored.
						if (position != null && position.index == taxiId) {
							onTaxiPosition(position);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void onTaxiPosition(TaxiPositionType position) {

		if (!AppPreferences.isDisableTaxisOnMapInTerminal() || panicAppeal) {
			// Existing taxi symbols are removed first, so only the latest position is on the map.
			removeTaxis();

			List<TaxiPositionType> positionList = new ArrayList<>();
			positionList.add(position);
			drawTaxis(positionList);
			// Recentres on every accepted position.
			moveCamera(new LatLng(position.lat, position.lng), 17, true);
		}
	}

	private void startRefreshTimer() {
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshTaxi();
			}
		}, 0, 10 * 1000);
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void refreshTaxi() {
		// Skips the request before the map exists or before taxiId is known.
		if (mapView != null && taxiId != 0) {
			ConnectionCallbacks service = connectionBinder.getService();
			if (service != null) {
				service.requestTaxiPosition(taxiId);
			}
		}
	}

	private void applyExtras(Bundle bundle, double lat, double longitude, int accuracy, Style style) {
		taxiId = bundle.getInt("taxiId", 0);

		// Only positive coordinates pass, so a missing extra (default 0) skips the initial draw.
		if (taxiId != 0 && lat > 0 && longitude > 0) {
			TaxiPositionType position = new TaxiPositionType();
			position.index = taxiId;
			position.lat = lat;
			position.lng = longitude;
			position.accuracy = accuracy;

			onTaxiPosition(position);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addressFromContainer.setVisibility(View.GONE);
		addressToContainer.setVisibility(View.GONE);

		// The activity expects its starting intent to carry extras.
		Bundle bundle = getIntent().getExtras();

		double lat = bundle.getDouble("lat", 0);
		double longitude = bundle.getDouble("lng", 0);
		// The "state" extra becomes the position's accuracy.
		int accuracy = bundle.getInt("state", 0);
		panicAppeal = bundle.getBoolean("isPanicAppeal", false);

		// The captured extras are applied only once the style has loaded, because drawing needs
		// it.
		styleListener = style -> applyExtras(bundle, lat, longitude, accuracy, style);

		navigateButton.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		unregisterReceiver(positionReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter("com.quanenor.terminal.TAXI_POSITION_RECEIVED");
		ContextCompat.registerReceiver(this, positionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The timer runs from onStart to onStop and fires at once, but sends nothing until taxiId
		// is set.
		startRefreshTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopRefreshTimer();
	}

	@Override
	public void onRefreshRequested() {
		super.onRefreshRequested();
		refreshTaxi();
	}
}
