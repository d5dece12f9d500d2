/*
 * Shows on the map the areas named in the launching intent and the taxis inside them, then keeps
 * that taxi list current while the screen is visible. When the map style loads, loadAreas reads
 * every area contour from AreaContourDao and keeps those whose sequence is in the "areaId" extra.
 * It then draws those areas together with the taxis from the "taxis" extra. Between onStart and
 * onStop a timer asks the connection service for info on the first area id every ten seconds.
 * While the activity is resumed, each AREA_INFO_CHANGED broadcast swaps the shared taxi list for
 * the matching area's taxis from TaxiState and redraws them.
 */
package com.quanenor.terminal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.maps.Style;
import com.quanenor.terminal.database.AreaContourDao;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.LatLngPath;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.types.TaxiPositionType;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class MapActivityTaxisInArea extends MapActivity {

    /**
     * Registered in onResume and unregistered in onPause, so taxi updates only arrive while the
     * activity is in the foreground.
     */
    private final AreaInfoReceiver areaReceiver = new AreaInfoReceiver();

    /**
     * Non-null only between startPolling in onStart and stopPolling in onStop.
     */
    protected java.util.Timer pollTimer = null;

    private AreaContourDao database2;
    /**
     * Starts empty, so requestTaxiUpdate and the receiver do nothing until loadAreas fills it.
     * Only the first id is used for polling and for matching broadcasts.
     */
    private ArrayList<Integer> areaIds = new ArrayList<>();
    /**
     * Replaced as a whole by loadAreas or by the receiver; updateTaxiPositions only reads it.
     */
    private final ArrayList<TaxiInfoType> taxis = new ArrayList<>();

    /**
     * Builds the marker list from taxis and hands it to the inherited drawTaxis. For example, a
     * taxi in group 3 at lat 52.1 and lng 0 is skipped because one coordinate is zero.
     */
    private void updateTaxiPositions() {
        List<TaxiPositionType> shortTaxis = new ArrayList<>();

        for (TaxiInfoType taxi : taxis) {
            // Taxis whose vehicle group is 0, 1 or 8 are left off the map.
            if ((taxi.vehicle.group != 0) && (taxi.vehicle.group != 1) && (taxi.vehicle.group != 8)) {
                // A zero in either coordinate counts as having no position.
                if ((taxi.latitude != 0) && (taxi.longitude != 0)) {
                    TaxiPositionType taxiPosition = new TaxiPositionType();
                    taxiPosition.lat = taxi.latitude;
                    taxiPosition.lng = taxi.longitude;
                    taxiPosition.index = taxi.vehicle.number;
                    // drawTaxis receives the vehicle group through the accuracy field and the
                    // vehicle suffix as the label.
                    taxiPosition.accuracy = taxi.vehicle.group;
                    taxiPosition.label = taxi.vehicle.suffix;

                    shortTaxis.add(taxiPosition);
                }
            }
        }

        drawTaxis(shortTaxis);
    }

    private void loadAreas(final Style style) {
        database2 = new AreaContourDao(this);
        database2.open();

        ArrayList<LatLngPath> areasInDatabase = database2.loadAreas();
        database2.flush();

        try {
            // Unchecked cast of the serialized extra. Any exception is printed, and areaIds keeps
            // its earlier value, which is an empty list on the first load.
            areaIds = (ArrayList<Integer>) getIntent().getExtras().getSerializable("areaId");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cleared first so that areas from an earlier style load are not drawn again.
        areaPointsById.clear();

        for (LatLngPath area : areasInDatabase) {
            if (areaIds.contains(area.sequence)) {
                // Each matched area's points go through closePolygon before they are stored and
                // drawn.
                closePolygon(area.points);
                areaPointsById.put(area.sequence, area.points);
            }
        }

        try {
            Bundle bundle = getIntent().getExtras();

            // If the "taxis" extra or the bundle is missing, the exception is caught below.
            // Drawing, taxi placement and centering are then all skipped, and taxis stays empty.
            taxis.clear();

            ArrayList<TaxiInfoType> taxisInArea = bundle.getParcelableArrayList("taxis");

            taxis.addAll(taxisInArea);

            drawAreas(areaPointsById);
            updateTaxiPositions();
            centerMapOnContent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void startPolling() {
        pollTimer = new java.util.Timer();
        // The first run has zero delay, and later runs repeat every 10 000 ms on the Timer's own
        // thread, not the main thread.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestTaxiUpdate();
            }
        }, 0, 10000L);
    }

    private void stopPolling() {
        if (pollTimer != null) {
            // A cancelled Timer cannot be reused, so startPolling always creates a new one.
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private void requestTaxiUpdate() {
        if (mapView != null) {
            // Polling needs a map view, at least one area id and a bound service. Only
            // areaIds.get(0) is requested.
            if (areaIds.size() > 0) {
                ConnectionCallbacks connectionService = connectionBinder.getService();

                if (connectionService != null) {
                    connectionService.requestAreaInfo(areaIds.get(0));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addressFromContainer.setVisibility(View.GONE);
        addressToContainer.setVisibility(View.GONE);

        // loadAreas is deferred until the map style is ready, because it draws on the map.
        styleListener = style -> loadAreas(style);

        navigateButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(areaReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        ContextCompat.registerReceiver(this, areaReceiver, new IntentFilter("com.quanenor.terminal.AREA_INFO_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();

        startPolling();
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopPolling();
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // Asks once as soon as the service connects, instead of waiting for the next timer tick.
        requestTaxiUpdate();
    }

    private class AreaInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();

            if (mapView != null) {

                if (intent.getAction().equals("com.quanenor.terminal.AREA_INFO_CHANGED")) {
                    if (areaIds.size() > 0) {
                        // The first area whose zoneIds contains the first area id wins. If no area
                        // matches, the current taxis stay on the map unchanged.
                        for (AreaInfoType areaInfo : TaxiState.instance.getAreas()) {
                            if (areaInfo.zoneIds.contains(areaIds.get(0))) {
                                taxis.clear();
                                taxis.addAll(areaInfo.taxis);
                                updateTaxiPositions();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
