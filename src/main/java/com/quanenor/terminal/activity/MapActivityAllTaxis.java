/*
 * Shows the positions of all taxis on the map, with the address panels and the navigate button
 * hidden. While the activity is started, a timer asks the bound service for all taxi positions
 * every ten seconds and onRefreshRequested asks once more. The service's answer arrives as a
 * broadcast, received only while resumed, and triggers a redraw from TaxiState. When the map style
 * loads, areas and any taxis already held in TaxiState are drawn and the map is centred on them.
 */
package com.quanenor.terminal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.TaxiPositionType;

import app.session.TaxiState;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivityAllTaxis extends MapActivity {

	protected Timer refreshTimer = null;
	/**
	 * Registered in onResume and unregistered in onPause, so positions are redrawn only while the
	 * activity is in the foreground.
	 */
	private final TaxiPositionsReceiver positionReceiver = new TaxiPositionsReceiver();

	/**
	 * Redraws the taxis when new taxi positions are broadcast
	 */
	private class TaxiPositionsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			String msg = "onReceive " + intent.getAction();

			// Broadcasts arriving before the map view exists are ignored; the style listener draws
			// the stored positions later.
			if (mapView != null) {

				if (action.equals("com.quanenor.terminal.TAXI_POSITIONS_RECEIVED")) {
					drawTaxis(TaxiState.instance.getTaxiPositions());
				}
			}
		}
	}

	private void startRefreshTimer() {
		refreshTimer = new Timer();
		// The task runs on the timer's own thread, first immediately and then every ten seconds.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshTaxis();
			}
		}, 0, 10 * 1000);
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void refreshTaxis() {
		// Nothing is requested until the service is bound and getService returns non-null.
		ConnectionCallbacks service = connectionBinder.getService();
		if (service != null) {
			service.requestTaxiPositions();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addressFromContainer.setVisibility(View.GONE);
		addressToContainer.setVisibility(View.GONE);

		// Runs once the map style has loaded, because areas and taxi symbols need a loaded style.
		styleListener = style -> {
			loadAreas();
			drawAreas(areaPointsById);

			List<TaxiPositionType> taxiPositions = TaxiState.instance.getTaxiPositions();
			drawTaxis(taxiPositions);

			centerMapOnContent();
		};

		navigateButton.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume; unregistering a receiver that was not
		// registered would throw.
		unregisterReceiver(positionReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter("com.quanenor.terminal.TAXI_POSITIONS_RECEIVED");
		ContextCompat.registerReceiver(this, positionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStart() {
		super.onStart();

		startRefreshTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// MapActivity binds in onStart and unbinds in onStop, and the refresh timer follows the
		// same pairing.
		stopRefreshTimer();
	}

	@Override
	public void onRefreshRequested() {
		super.onRefreshRequested();
		refreshTaxis();
	}
}
