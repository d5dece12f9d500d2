/*
 * Shows the active order from TaxiState on the map: origin, destination and via markers, plus a
 * live customer marker for orders with source 6. When the style loads, onMapReady registers the
 * icon images, draws the markers, centres the map, marks it ready and enables navigate. While
 * resumed, a timer fires every ten seconds after a one-second delay. Once the map is ready, each
 * tick either starts a LocationUpdateTask that fetches the customer position through PaymentClient
 * or clears the customer marker. The task's result moves, creates or removes that marker on the UI
 * thread.
 */
package com.quanenor.terminal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.NavigationHelper;

import app.payment.PaymentClient;
import api.response.FareResponse;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivityOrder extends MapActivity {

    /**
     * Set only when the order has non-zero coordinates; the address panel click listeners read it.
     */
    private LatLng originPoint = null;
    private LatLng destinationPoint = null;
    private Timer refreshTimer = null;
    /**
     * Set in onMapReady; timer ticks before then request nothing.
     */
    private boolean mapReady = false;
    /**
     * Holds the latest fetch so stopRefreshTimer can cancel it.
     */
    LocationUpdateTask locationTask = null;

    private Symbol originMarker = null;
    private Symbol destinationMarker = null;
    private Symbol customerMarker = null;
    private List<Symbol> viaMarkers = null;

    private final ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

    /**
     * Registers the four icon ids the symbols refer to, so it must run before any marker is
     * created; the via id uses the same drawable as the destination.
     */
    private void addTaxiIcon(Style style) {
        style.addImage("icon-image-address-from", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_start)), false);
        style.addImage("icon-image-address-to", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        style.addImage("icon-image-address-via", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        style.addImage("icon-image-customer", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_customer)), false);
    }

    private void openNavigation(View view) {
        TaxiState taxiStatus = TaxiState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        NavigationHelper.showOrderNavigation(this, order, taxiStatus.getTaxiStatus());
    }

    /**
     * Icons are added before drawing, and navigate is enabled only after the markers exist.
     */
    private void onMapReady(Style style) {
        addTaxiIcon(style);
        drawOrderMarkers();
        centerMapOnContent();

        mapReady = true;
        navigateButton.setEnabled(true);
    }

    /**
     * Handles three cases. With no order, both address panels are hidden. An order without vias
     * shows origin, destination and simple via points. An order with vias shows only via markers
     * and hides the panels and the navigate button.
     */
    private void drawOrderMarkers() {
        TaxiState taxiStatus = TaxiState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        routePoints.clear();

        if (order == null) {

            addressFromContainer.setVisibility(View.GONE);
            addressToContainer.setVisibility(View.GONE);
        } else if (!order.hasVias()) {
            String fromAddress = order.getFromFullAddress();
            // A zero latitude or longitude counts as missing: for example, latitude 0 hides the
            // origin panel and leaves originPoint null, so no origin marker is drawn.
            if (order.getFromLatitude() != 0 && order.getFromLongitude() != 0) {
                addressFromView.setText(fromAddress);
                originPoint = new LatLng(order.getFromLatitude(), order.getFromLongitude());
                addressFromContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapActivityOrder.this.moveCamera(originPoint, 17, true);
                    }
                });
            } else {
                addressFromContainer.setVisibility(View.GONE);
            }

            String toAddress = order.getToFullAddress();
            if (order.getToLatitude() != 0 && order.getToLongitude() != 0) {
                addressToView.setText(toAddress);
                destinationPoint = new LatLng(order.getToLatitude(), order.getToLongitude());
                addressToContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapActivityOrder.this.moveCamera(destinationPoint, 17, true);
                    }
                });
            } else {
                addressToContainer.setVisibility(View.GONE);
            }

            // Origin and destination use a larger icon than via points (1.1 against 0.8), all with
            // sort key 3.
            if (originPoint != null) {
                SymbolOptions originOptions = new SymbolOptions();
                originOptions.withLatLng(originPoint);
                originOptions.withIconImage("icon-image-address-from");
                originOptions.withIconSize(1.1f);
                originOptions.withSymbolSortKey(3.0f);
                originMarker = taxiSymbolManager.create(originOptions);
            }

            if (destinationPoint != null) {
                SymbolOptions destinationOptions = new SymbolOptions();
                destinationOptions.withLatLng(destinationPoint);
                destinationOptions.withIconImage("icon-image-address-to");
                destinationOptions.withIconSize(1.1f);
                destinationOptions.withSymbolSortKey(3.0f);
                destinationMarker = taxiSymbolManager.create(destinationOptions);
            }

            List<SymbolOptions> optionsList = new ArrayList<>();
            // Even without vias, viaSimples entries that have both coordinates are drawn with the
            // destination icon at the smaller size.
            for (OrderAddressType via : order.viaSimples) {
                if (via.lat != 0 && via.lng != 0) {
                    SymbolOptions markerOptions = new SymbolOptions();
                    markerOptions.withLatLng(new LatLng(via.lat, via.lng));
                    markerOptions.withIconImage("icon-image-address-to");
                    markerOptions.withIconSize(0.8f);
                    markerOptions.withSymbolSortKey(3.0f);
                    optionsList.add(markerOptions);
                }
            }

            // Markers are created in one batch, and only when at least one entry had coordinates,
            // so viaMarkers stays null otherwise.
            if (!optionsList.isEmpty()) {
                viaMarkers = taxiSymbolManager.create(optionsList);
            }
        } else {
            addressFromContainer.setVisibility(View.GONE);
            addressToContainer.setVisibility(View.GONE);
            navigateButton.setVisibility(View.GONE);
            List<SymbolOptions> optionsList = new ArrayList<>();
            // This branch reads order.vias rather than viaSimples and applies the same
            // zero-coordinate filter.
            for (ViaType via : order.vias) {
                if (via.latitude != 0 && via.longitude != 0) {
                    SymbolOptions markerOptions = new SymbolOptions();
                    markerOptions.withLatLng(new LatLng(via.latitude, via.longitude));
                    markerOptions.withIconImage("icon-image-address-to");
                    markerOptions.withIconSize(0.8f);
                    markerOptions.withSymbolSortKey(3.0f);
                    optionsList.add(markerOptions);
                }
            }

            if (!optionsList.isEmpty()) {
                viaMarkers = taxiSymbolManager.create(optionsList);
            }
        }
    }

    /**
     * The first tick comes after one second and later ones every ten seconds, all on the timer
     * thread.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mapReady) {
                    requestCustomerLocation();
                }
            }
        }, 1000, 10 * 1000);
    }

    /**
     * Also cancels a fetch in flight; a cancelled AsyncTask does not call onPostExecute, so a
     * stale result cannot move the marker after a pause.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
    }

    /**
     * Deletes the marker for a null point, creates it the first time a point arrives and moves the
     * existing symbol afterwards. It touches the symbol manager, so callers run it on the UI
     * thread.
     */
    private void updateCustomerMarker(LatLng customerPoint) {
        if (customerPoint == null) {
            if (customerMarker != null) {
                taxiSymbolManager.delete(customerMarker);
                customerMarker = null;
            }
        } else if (customerMarker == null) {
            SymbolOptions markerOptions = new SymbolOptions();
            markerOptions.withLatLng(customerPoint);
            markerOptions.withIconImage("icon-image-customer");
            markerOptions.withIconAnchor("bottom");
            markerOptions.withIconSize(1.1f);
            markerOptions.withSymbolSortKey(3.0f);
            customerMarker = taxiSymbolManager.create(markerOptions);
        } else {
            customerMarker.setLatLng(customerPoint);
            taxiSymbolManager.update(customerMarker);
        }
    }

    private void requestCustomerLocation() {
        TaxiState taxiStatus = TaxiState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        String msg = "updateCustomerPosition order is valid: " + (order != null);

        // Only orders with source 6 poll a location. With any other order, or none, the customer
        // marker is cleared on the UI thread, as the timer calls this from its own thread.
        if (order != null && order.source == 6) {
            // A new task is started on every tick, and only the newest is kept for cancellation.
            locationTask = new LocationUpdateTask(order.orderId);
            locationTask.execute();
        } else {
            runOnUiThread(() -> updateCustomerMarker(null));
        }
    }

    /**
     * Centres on whichever markers currently exist: origin, destination, customer and vias.
     */
    @Override
    protected void centerMapOnContent() {
        List locations = new ArrayList<>();
        if (originMarker != null) {
            locations.add(originMarker.getGeometry());
        }
        if (destinationMarker != null) {
            locations.add(destinationMarker.getGeometry());
        }
        if (customerMarker != null) {
            locations.add(customerMarker.getGeometry());
        }
        if (viaMarkers != null) {
            for (Symbol marker : viaMarkers) {
                locations.add(marker.getGeometry());
            }
        }
        centerMapOn(locations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays disabled until onMapReady has drawn the order.
        navigateButton.setOnClickListener(view -> openNavigation(view));

        styleListener = style -> onMapReady(style);

        navigateButton.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while paused; onResume starts a fresh timer.
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    /**
     * Fetches the customer location for one order off the UI thread and applies it in
     * onPostExecute on the UI thread.
     */
    private class LocationUpdateTask extends AsyncTask<Void, Void, FareResponse> {

        private final OrderIDType orderId;

        public LocationUpdateTask(OrderIDType orderId) {
            this.orderId = orderId;
        }

        @Override
        protected FareResponse doInBackground(Void... arg0) {
            TaxiState taxiStatus = TaxiState.instance;
            // A new client is built for each call from the current base number and send counter.
            PaymentClient client = new PaymentClient(taxiStatus.getBaseNumber(), taxiStatus.getSendCounter());
            FareResponse fareResponse = client.getUserLocation(String.valueOf(orderId.orderId));
            return fareResponse;
        }

        @Override
        protected void onPostExecute(FareResponse fareResponse) {

            if (fareResponse != null && fareResponse.isSuccess()) {

                Date now = new Date();
                // Only a location under 300 seconds old is shown: a gap of 120 seconds places the
                // marker, while 400 seconds removes it.
                long diffSec = DateUtils.secondsBetween(now, fareResponse.date);
                if (diffSec < 300) {
                    String msg = "User location date is OK diff: " + diffSec;
                    // In this response the price and distance fields carry the latitude and
                    // longitude.
                    updateCustomerMarker(new LatLng(fareResponse.price, fareResponse.distance));

                } else {
                    String msg = "User location is to old. LAST UPDATED: " + fareResponse.date.toString();
                    updateCustomerMarker(null);
                }
            } else {

                // A null or unsuccessful response removes the marker, as does an old one.
                updateCustomerMarker(null);
            }
        }
    }
}
