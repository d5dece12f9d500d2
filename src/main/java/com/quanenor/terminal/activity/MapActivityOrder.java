package com.quanenor.terminal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.t.a.n;
import com.mapbox.mapboxsdk.t.a.q;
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
import shared.taxi.core.state.TerminalState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the active order's addresses and via points. For orders with source 6 it also polls the
 * customer's reported location every 10 s while resumed.
 */
public class MapActivityOrder extends MapActivity {

    private LatLng originPoint = null;
    private LatLng destinationPoint = null;
    private Timer refreshTimer = null;
    private boolean mapReady = false;
    LocationUpdateTask locationTask = null;

    private n originMarker = null;
    private n destinationMarker = null;
    private n customerMarker = null;
    private List<n> viaMarkers = null;

    private final ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

    /**
     * These image names must match the names given to marker options below, and they must be added
     * before any marker uses them.
     */
    private void addTaxiIcon(Style style) {
        style.b("icon-image-address-from", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_start)), false);
        style.b("icon-image-address-to", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        style.b("icon-image-address-via", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        style.b("icon-image-customer", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_customer)), false);
    }

    private void openNavigation(View view) {
        TerminalState taxiStatus = TerminalState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        NavigationHelper.showOrderNavigation(this, order, taxiStatus.getTaxiStatus());
    }

    /**
     * Runs when the style is loaded. mapReady and the navigate button both stay off until the
     * markers are drawn.
     */
    private void onMapReady(Style style) {
        addTaxiIcon(style);
        drawOrderMarkers();
        centerMapOnContent();

        mapReady = true;
        navigateButton.setEnabled(true);
    }

    private void drawOrderMarkers() {
        TerminalState taxiStatus = TerminalState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        routePoints.clear();

        // There are three cases. With no order, both address rows are hidden. Without vias,
        // from/to and viaSimples are drawn. With vias, only the vias are drawn and the address
        // rows and navigate are hidden.
        if (order == null) {

            addressFromContainer.setVisibility(View.GONE);
            addressToContainer.setVisibility(View.GONE);
        } else if (!order.hasVias()) {
            String fromAddress = order.getFromFullAddress();
            // A zero latitude or longitude counts as no coordinate, so the row is hidden and no
            // point is set.
            if (order.getFromLongitude() != 0 && order.getFromLatitude() != 0) {
                addressFromView.setText(fromAddress);
                originPoint = new LatLng(order.getFromLongitude(), order.getFromLatitude());
                addressFromContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zoom 17 centres closely on the tapped address.
                        MapActivityOrder.this.moveCamera(originPoint, 17, true);
                    }
                });
            } else {
                addressFromContainer.setVisibility(View.GONE);
            }

            String toAddress = order.getToFullAddress();
            if (order.getToLongitude() != 0 && order.getToLatitude() != 0) {
                addressToView.setText(toAddress);
                destinationPoint = new LatLng(order.getToLongitude(), order.getToLatitude());
                addressToContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapActivityOrder.this.moveCamera(destinationPoint, 17, true);
                    }
                });
            } else {
                addressToContainer.setVisibility(View.GONE);
            }

            // Markers are created only for the points that were set above.
            if (originPoint != null) {
                q originOptions = new q();
                originOptions.g(originPoint);
                originOptions.e("icon-image-address-from");
                originOptions.f(1.1f);
                originOptions.h(3.0f);
                originMarker = (n) taxiSymbolManager.f(originOptions);
            }

            if (destinationPoint != null) {
                q destinationOptions = new q();
                destinationOptions.g(destinationPoint);
                destinationOptions.e("icon-image-address-to");
                destinationOptions.f(1.1f);
                destinationOptions.h(3.0f);
                destinationMarker = (n) taxiSymbolManager.f(destinationOptions);
            }

            // viaSimples entries need both coordinates non-zero; those without them are left out.
            List<q> optionsList = new ArrayList<>();
            for (OrderAddressType via : order.viaSimples) {
                if (via.lat != 0 && via.lng != 0) {
                    q markerOptions = new q();
                    markerOptions.g(new LatLng(via.lat, via.lng));
                    markerOptions.e("icon-image-address-to");
                    markerOptions.f(0.8f);
                    markerOptions.h(3.0f);
                    optionsList.add(markerOptions);
                }
            }

            // The batch is created only when at least one via has coordinates.
            if (!optionsList.isEmpty()) {
                viaMarkers = taxiSymbolManager.g(optionsList);
            }
        } else {
            addressFromContainer.setVisibility(View.GONE);
            addressToContainer.setVisibility(View.GONE);
            navigateButton.setVisibility(View.GONE);
            List<q> optionsList = new ArrayList<>();
            for (ViaType via : order.vias) {
                if (via.latitude != 0 && via.longitude != 0) {
                    q markerOptions = new q();
                    markerOptions.g(new LatLng(via.latitude, via.longitude));
                    markerOptions.e("icon-image-address-to");
                    markerOptions.f(0.8f);
                    markerOptions.h(3.0f);
                    optionsList.add(markerOptions);
                }
            }

            if (!optionsList.isEmpty()) {
                viaMarkers = taxiSymbolManager.g(optionsList);
            }
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        // The first poll comes after 1000 ms, then every 10,000 ms. Ticks before the map is ready
        // do nothing.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mapReady) {
                    requestCustomerLocation();
                }
            }
        }, 1000, 10 * 1000);
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // cancel(true) interrupts a request in flight. AsyncTask then skips onPostExecute, so a
        // stale result is never drawn after pause.
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
    }

    private void updateCustomerMarker(LatLng customerPoint) {
        // A null point removes the marker. The first point creates it, and later points reuse the
        // existing marker instead of adding another.
        if (customerPoint == null) {
            if (customerMarker != null) {
                taxiSymbolManager.h(customerMarker);
                customerMarker = null;
            }
        } else if (customerMarker == null) {
            q markerOptions = new q();
            markerOptions.g(customerPoint);
            markerOptions.e("icon-image-customer");
            markerOptions.c("bottom");
            markerOptions.f(1.1f);
            markerOptions.h(3.0f);
            customerMarker = (n) taxiSymbolManager.f(markerOptions);
        } else {
            customerMarker.k(customerPoint);
            taxiSymbolManager.t(customerMarker);
        }
    }

    private void requestCustomerLocation() {
        TerminalState taxiStatus = TerminalState.instance;
        OrderType order = taxiStatus.getActiveOrder();

        String msg = "updateCustomerPosition order is valid: " + (order != null);

        // Only orders with source 6 poll a location. With any other order, or none, the customer
        // marker is cleared.
        if (order != null && order.source == 6) {
            locationTask = new LocationUpdateTask(order.orderId);
            locationTask.execute();
        } else {
            updateCustomerMarker(null);
        }
    }

    @Override
    protected void centerMapOnContent() {
        // Collects the positions of whichever markers currently exist. Absent ones are simply left
        // out.
        List locations = new ArrayList<>();
        if (originMarker != null) {
            locations.add(originMarker.b());
        }
        if (destinationMarker != null) {
            locations.add(destinationMarker.b());
        }
        if (customerMarker != null) {
            locations.add(customerMarker.b());
        }
        if (viaMarkers != null) {
            for (n marker : viaMarkers) {
                locations.add(marker.b());
            }
        }
        centerMapOn(locations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigateButton.setOnClickListener(view -> openNavigation(view));

        styleListener = style -> onMapReady(style);

        // Enabled in onMapReady once the markers are drawn.
        navigateButton.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    /**
     * Fetches the customer location off the UI thread. onPostExecute updates the marker on the UI
     * thread.
     */
    private class LocationUpdateTask extends AsyncTask<Void, Void, FareResponse> {

        private final OrderIDType orderId;

        public LocationUpdateTask(OrderIDType orderId) {
            this.orderId = orderId;
        }

        @Override
        protected FareResponse doInBackground(Void... arg0) {
            TerminalState taxiStatus = TerminalState.instance;
            // A new client is built for every poll from the current base number and send counter.
            PaymentClient client = new PaymentClient(taxiStatus.getBaseNumber(), taxiStatus.getSendCounter());
            FareResponse fareResponse = client.getUserLocation(String.valueOf(orderId.orderId));
            return fareResponse;
        }

        @Override
        protected void onPostExecute(FareResponse fareResponse) {

            // A null or unsuccessful response clears the customer marker.
            if (fareResponse != null && fareResponse.isSuccess()) {

                Date now = new Date();
                long diffSec = DateUtils.secondsBetween(now, fareResponse.date);
                // Only a location less than 300 s from now is drawn: a diffSec of 299 shows it,
                // 300 clears it.
                if (diffSec < 300) {
                    String msg = "User location date is OK diff: " + diffSec;
                    updateCustomerMarker(new LatLng(fareResponse.price, fareResponse.distance));

                } else {
                    String msg = "User location is to old. LAST UPDATED: " + fareResponse.date.toString();
                    updateCustomerMarker(null);
                }
            } else {

                updateCustomerMarker(null);
            }
        }
    }
}
