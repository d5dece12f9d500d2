/*
 * Base activity for map screens. It sets up Mapbox, inflates the map layout, passes each lifecycle
 * call on to the MapView, and binds the connection service between onStart and onStop. When the
 * map style has loaded, it turns on the device-location component, registers a tintable taxi icon,
 * creates the line and symbol managers, and then notifies an optional StyleLoadedListener. The
 * drawing methods return early until those managers exist. Area contours are read from
 * AreaContourDao on the first toggle, closed into rings keyed by sequence, and drawn as outlines
 * with centroid labels. Taxi markers are replaced as a whole on each drawTaxis call. Area labels
 * and taxi markers share one SymbolManager, and centerMapOnContent frames whatever outlines and
 * taxis are currently held.
 */
package com.quanenor.terminal.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.quanenor.terminal.R;
import com.quanenor.terminal.database.AreaContourDao;
import com.quanenor.terminal.service.ConnectionServiceBinder;
import com.quanenor.terminal.types.LatLngPath;
import com.quanenor.terminal.types.TaxiPositionType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.PolygonCentroid;
import com.quanenor.terminal.util.display.AreaLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract, so only subclasses are started. They inherit onConnected as a no-op and may override
 * onRefreshRequested.
 */
public abstract class MapActivity extends FragmentActivity implements ConnectionServiceBinder.ConnectionListener {

    protected ConnectionServiceBinder connectionBinder = null;

    /**
     * Reassigned to a freshly opened AreaContourDao each time loadAreas runs.
     */
    protected AreaContourDao database;

    /**
     * Keyed by LatLngPath.sequence; each value is a ring whose last point repeats its first. While
     * it is empty, toggleAreas treats the areas as not loaded yet.
     */
    protected final HashMap<Integer, ArrayList<LatLng>> areaPointsById = new HashMap<>();

    protected MapView mapView;
    /**
     * Null until the getMapAsync callback fires; the drawing and camera methods check it before
     * use.
     */
    protected MapboxMap mapboxMap;
    protected LocationComponent locationComponent;

    protected TextView addressFromView;
    protected TextView addressToView;
    protected Button navigateButton;
    protected View addressFromContainer;
    protected View addressToContainer;
    private View replacementView;

    /**
     * Holds taxi markers and area labels together, so every delete through it passes a specific
     * handle list and never clears the whole manager.
     */
    protected SymbolManager taxiSymbolManager;
    protected LineManager areaFillManager;

    /**
     * Handles returned by the managers' create calls; each is null when nothing of that kind is
     * drawn, and the handles are needed to delete exactly those annotations later.
     */
    protected List<Symbol> taxiSymbols;
    protected List<Symbol> areaSymbols;
    protected List<Line> areaFills;

    /**
     * Read only once, inside the style-loaded callback, so it must be assigned before the style
     * finishes loading or it is never called.
     */
    protected StyleLoadedListener styleListener = null;
    /**
     * Set by drawAreas and cleared by removeAreas; toggleAreas uses it to pick which of the two to
     * call.
     */
    protected boolean areasDrawn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only built here; binding waits until onStart.
        connectionBinder = new ConnectionServiceBinder(this, this, "MapActivity");

        // map initialization
        Mapbox.getInstance(this);

        // Mapbox is initialised on the line above before the layout holding the MapView is
        // inflated here.
        setContentView(R.layout.activity_map);

        // The screen stays on while this activity is shown unless the preference disables it.
        if (!AppPreferences.isDisableKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        addressFromContainer = findViewById(R.id.activity_map_address_from_container);
        addressToContainer = findViewById(R.id.activity_map_address_to_container);
        addressFromView = (TextView) findViewById(R.id.activity_map_address_from);
        addressToView = (TextView) findViewById(R.id.activity_map_address_to);
        navigateButton = (Button) findViewById(R.id.activity_map_navigate_button);
        replacementView = findViewById(R.id.map_replacement);

        // initMap needs mapView to have been looked up first, because it calls mapView.onCreate
        // and getMapAsync on it.
        mapView = (MapView) findViewById(R.id.mapbox_map_view);
        initMap(savedInstanceState);

        findViewById(R.id.activity_map_center_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMapOnContent();
            }
        });

        findViewById(R.id.activity_map_areas_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAreas();
            }
        });

        Button closeButton = (Button) findViewById(R.id.activity_map_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapActivity.this.finish();
            }
        });

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView manages its rendering and resources from the activity lifecycle, so this and the
        // following overrides each pass the matching call on to it.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();

        // Paired with unbind in onStop, so the service binding spans exactly the started period.
        connectionBinder.bind();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();

        connectionBinder.unbind();
    }

    /**
     * Subclasses override this to react when the service connects.
     */
    @Override
    public void onConnected() {
        // do nothing
    }

    /**
     * Asks for fresh content at once. Subclasses that poll the service override it.
     */
    protected void onRefreshRequested() {
    }

    /**
     * Called once, after the taxi icon and both managers have been created, so an implementation
     * can draw right away.
     */
    public interface StyleLoadedListener {
        void onStyleLoaded(Style style);
    }

    // animation duration derived from the distance, clamped to 1200..3000
    private int calculateZoom(LatLng start, LatLng end) {
        // The distance between the points, in metres, is used as an animation length in
        // milliseconds: 500 m gives 1200, 2000 m gives 2000, and 10000 m gives 3000.
        return Math.min(Math.max((int) start.distanceTo(end), 1200), 3000);
    }

    /**
     * Maps the taxi accuracy code to a state color: 2, 3, 4, 6 and 7 get their own colors, and any
     * other value, such as 1 or 5, falls back to stand-by. drawTaxis never passes 0 or 8.
     */
    private String getTaxiStateColor(int accuracy) {
        int color;

        switch (accuracy) {
            case 2:
                color = R.color.state_free;
                break;
            case 3:
                color = R.color.state_almost_free;
                break;
            case 4:
                color = R.color.state_busy;
                break;
            case 6:
                color = R.color.state_break;
                break;
            case 7:
                color = R.color.state_post;
                break;
            default:
                color = R.color.state_stand_by;
                break;
        }

        // Resolves the color resource to the RGBA string form that the annotation options take.
        return ColorUtils.colorToRgbaString(getResources().getColor(color));
    }

    private void createFillManager(final MapView mapView, final MapboxMap mapboxMap, @NonNull Style loadedMapStyle) {

        // Draws the area outlines on the loaded style; it must be recreated if the style changes.
        areaFillManager = new LineManager(mapView, mapboxMap, loadedMapStyle);

    }

    private void addTaxiIcon(@NonNull Style loadedMapStyle) {

        // The last argument registers the bitmap as an SDF image, which lets withIconColor tint
        // the same icon per taxi state.
        loadedMapStyle.addImage("icon-image-taxi", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_taxi)), true);
    }

    private void createSymbolManager(final MapView mapView, final MapboxMap mapboxMap, @NonNull Style loadedMapStyle) {

        GeoJsonOptions options = new GeoJsonOptions();
        // Sets the simplification tolerance of the manager's GeoJSON source.
        options.withTolerance(0.4f);

        // Create a SymbolManager
        taxiSymbolManager = new SymbolManager(mapView, mapboxMap, loadedMapStyle, null, options);

        // With overlap allowed and placement ignored, every taxi and label is drawn even when they
        // collide, and none of them hides other map symbols.
        taxiSymbolManager.setIconAllowOverlap(true);
        taxiSymbolManager.setTextAllowOverlap(true);
        taxiSymbolManager.setIconIgnorePlacement(true);
    }

    private void initMap(Bundle savedInstanceState) {

        // MapView.onCreate has to run before getMapAsync; both happen during the activity's
        // onCreate.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final MapboxMap mapboxMap) {

                // Stored for the other methods, which treat a null map as not ready.
                MapActivity.this.mapboxMap = mapboxMap;

                Style.Builder builder = new Style.Builder();
                // The style URL comes from preferences, so a changed setting takes effect the next
                // time the activity is created.
                builder.fromUri(AppPreferences.getMapStyleUrl());

                mapboxMap.setStyle(builder, new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style loadedMapStyle) {
                        // Map is set up and the style has loaded. Now you can add data or make other map adjustments.

                        UiSettings userLocation = mapboxMap.getUiSettings();
                        userLocation.setAttributionEnabled(true);
                        // 83 = Gravity.BOTTOM | Gravity.LEFT
                        userLocation.setAttributionGravity(83);

                        // Default location-component styling, built against this activity as
                        // context.
                        LocationComponentOptions options = LocationComponentOptions.builder(MapActivity.this).build();

                        LocationComponentActivationOptions.Builder locationBuilder;
                        locationBuilder = LocationComponentActivationOptions.builder(MapActivity.this, loadedMapStyle);
                        locationBuilder.locationComponentOptions(options);
                        LocationComponentActivationOptions activationOptions = locationBuilder.build();

                        locationComponent = mapboxMap.getLocationComponent();
                        // The component must be activated before it is enabled and before its
                        // render mode is set below.
                        locationComponent.activateLocationComponent(activationOptions);

                        // Enable to make component visible
                        locationComponent.setLocationComponentEnabled(true);

                        // Show the user location with a compass bearing
                        locationComponent.setRenderMode(RenderMode.COMPASS);

                        // Add taxi icon
                        addTaxiIcon(loadedMapStyle);

                        // Set up a FillManager for rendering the map polygons
                        createFillManager(mapView, mapboxMap, loadedMapStyle);

                        // Set up a SymbolManager
                        createSymbolManager(mapView, mapboxMap, loadedMapStyle);

                        // Runs last, so the listener sees the icon and managers already in place.
                        if (styleListener != null) {
                            styleListener.onStyleLoaded(loadedMapStyle);
                        }
                    }
                });
            }
        });
    }

    protected void centerMapOnContent() {

        // Collects every contour vertex and every taxi position into one list; area labels are not
        // included.
        List<com.mapbox.geojson.Point> points = new ArrayList<>();

        if (areaFills != null) {
            // add area field points

            for (Line fill : areaFills) {

                LineString str = fill.getGeometry();

                // Adds all of the outline's vertices, including the repeated closing point.
                points.addAll(str.coordinates());
            }
        }

        if (taxiSymbols != null) {
            // add taxi positions

            for (Symbol symbol : taxiSymbols) {

                points.add(symbol.getGeometry());
            }
        }

        // If there are no outlines or taxis, the list stays empty and the camera does not move.
        centerMapOn(points);
    }

    protected void centerMapOn(List<com.mapbox.geojson.Point> points) {

        if (mapView == null || mapboxMap == null)
            return;

        // Pixel insets kept clear around the fitted geometry; the second entry gives that side
        // more room than the other three.
        int[] padding = { 20, 50, 20, 20 };

        LineString geometry = null;

        // A LineString is built even from a single point; the size test below decides how to frame
        // it.
        if (!points.isEmpty()) {
            geometry = LineString.fromLngLats(points);
        }

        if (geometry == null) return;

        if (mapView.isDestroyed())
            return;

        // Two or more points are fitted into view: for example, three taxis spread over a few
        // kilometres give a camera that shows all three inside the padding.
        if (geometry.coordinates().size() >= 2) {

            // Bearing 0 and tilt 0 frame the geometry north-up and flat; a null result leaves the
            // camera where it is.
            CameraPosition position = mapboxMap.getCameraForGeometry(geometry, padding, 0.0, 0.0);

            if (position != null) {
                String logMessage = "centerMapOn geometry " + position.target;
                CameraPosition current = mapboxMap.getCameraPosition();
                // The animation length depends on how far the camera centre moves (see
                // calculateZoom).
                mapboxMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(position),
                        calculateZoom(current.target, position.target));
            }
        } else {
            // only one point
            com.mapbox.geojson.Point position = geometry.coordinates().get(0);

            String logMessage = "centerMapOn point " + position;
            // A single point has no extent to fit, so the camera centres on it at zoom 17 with an
            // animation.
            moveCamera(new LatLng(position.latitude(), position.longitude()), 17.0, true);
        }
    }

    protected void removeAreas() {

        // Before the style loads, the managers are null and nothing is removed.
        if (mapboxMap == null || areaFillManager == null || taxiSymbolManager == null)
            return;

        // Deletes only this activity's outline and label handles; taxi symbols in the shared
        // manager stay.
        areaFillManager.delete(areaFills);
        areaFills = null;

        taxiSymbolManager.delete(areaSymbols);
        areaSymbols = null;

        // Cleared so that the next toggle draws the areas again.
        areasDrawn = false;
    }

    protected void removeTaxis() {

        if (mapboxMap == null || taxiSymbolManager == null)
            return;

        // Null after a previous removal or when no taxis were drawn, in which case there is
        // nothing to delete.
        if (taxiSymbols != null) {
            taxiSymbolManager.delete(taxiSymbols);
            taxiSymbols = null;
        }
    }

    protected void drawAreas(final HashMap<Integer, ArrayList<LatLng>> areaPoints) {

        // Returning here leaves areasDrawn false, so a later toggle tries to draw again.
        if (mapboxMap == null || areaFillManager == null || taxiSymbolManager == null)
            return;

        // Area contours
        List<LineOptions> options = new ArrayList<>();

        // Place a label at the center
        List<SymbolOptions> symbols = new ArrayList<>();

        // Adds one outline and one centred label per area. The label text comes from the area key
        // through AreaLabels.label.
        for (HashMap.Entry<Integer, ArrayList<LatLng>> entry : areaPoints.entrySet()) {

            // Area field
            LineOptions o = new LineOptions();
            // Points come from closePolygon, so each outline ends at its start and forms a closed
            // ring.
            o.withLatLngs(entry.getValue());
            o.withLineColor(ColorUtils.colorToRgbaString(getResources().getColor(R.color.area_contour)));
            o.withLineWidth(2.0f);
            options.add(o);

            // Area label
            SymbolOptions symbolOptions = new SymbolOptions();
            // The label sits at the centroid that PolygonCentroid computes from the ring's points.
            symbolOptions.withLatLng(PolygonCentroid.computeCentroid(entry.getValue()));

            symbolOptions.withTextField(AreaLabels.label(entry.getKey()));

            symbolOptions.withTextColor(ColorUtils.colorToRgbaString(getResources().getColor(R.color.map_area_label_text_color)));
            symbolOptions.withTextHaloColor(ColorUtils.colorToRgbaString(getResources().getColor(R.color.map_area_label_text_halo_color)));
            symbolOptions.withTextHaloWidth(0.3f);
            symbolOptions.withTextHaloBlur(1.2f);

            symbolOptions.withTextAnchor("center");

            symbolOptions.withTextSize(15.0f);

            // Area labels get sort key 1 and taxi markers get 2, which orders the two kinds
            // against each other inside the shared manager.
            symbolOptions.withSymbolSortKey(1.0f);
            symbols.add(symbolOptions);
        }

        // The returned handles are kept so that removeAreas and centerMapOnContent can use them.
        areaFills = areaFillManager.create(options);
        areaSymbols = taxiSymbolManager.create(symbols);

        areasDrawn = true;
    }

    protected void drawTaxis(List<TaxiPositionType> taxiPositions) {

        if (mapboxMap == null || taxiSymbolManager == null)
            return;

        // Old markers are cleared first, so with taxis disabled by preference the map ends up with
        // none.
        removeTaxis();

        if (AppPreferences.isDisableTaxisOnMapInTerminal())
            return;

        // Locks on the caller's list, so code that locks the same list cannot change it during the
        // loop.
        synchronized (taxiPositions) {

            // Place a label near taxi
            List<SymbolOptions> options = new ArrayList<>();

            for (TaxiPositionType taxi : taxiPositions) {

                int accuracy = taxi.accuracy;

                // Taxis with accuracy 0 or 8, or with a latitude or longitude of exactly 0, get no
                // marker.
                if (accuracy == 0 || accuracy == 8) continue;

                if (taxi.lat == 0 || taxi.lng == 0) continue;

                SymbolOptions symbolOptions = new SymbolOptions();

                symbolOptions.withLatLng(new LatLng(taxi.lat, taxi.lng));
                symbolOptions.withIconImage("icon-image-taxi");
                symbolOptions.withIconSize(0.9f);
                // The SDF taxi icon is tinted with the state color from getTaxiStateColor.
                symbolOptions.withIconColor(getTaxiStateColor(taxi.accuracy));

                // icon text
                symbolOptions.withTextField("T" + taxi.index);

                symbolOptions.withTextColor(ColorUtils.colorToRgbaString(getResources().getColor(R.color.map_taxi_label_text_color)));
                symbolOptions.withTextHaloColor(ColorUtils.colorToRgbaString(getResources().getColor(R.color.map_taxi_label_text_halo_color)));
                symbolOptions.withTextHaloWidth(0.3f);
                symbolOptions.withTextHaloBlur(1.2f);

                // With a top anchor, the label hangs below its point.
                symbolOptions.withTextAnchor("top");

                symbolOptions.withTextSize(16.0f);

                symbolOptions.withSymbolSortKey(2.0f);
                options.add(symbolOptions);
            }

            // A new handle list replaces the one cleared by removeTaxis above.
            taxiSymbols = taxiSymbolManager.create(options);
        }
    }

    protected void loadAreas() {

        // Each load opens a new DAO instance and keeps it in database.
        database = new AreaContourDao(this);
        database.open();

        ArrayList<LatLngPath> loaded = database.loadAreas();
        database.flush();

        // Cleared before refilling, so a reload replaces the areas instead of merging with them.
        areaPointsById.clear();

        for (LatLngPath path : loaded) {

            // closePolygon appends to path.points in place and returns that same list.
            ArrayList<LatLng> points = closePolygon(path.points);
            // If two paths share a sequence, the later one overwrites the earlier.
            areaPointsById.put(path.sequence, points);
        }
    }

    protected void toggleAreas() {

        // Loads lazily on the first toggle. If the database holds no areas, the map stays empty
        // and every toggle queries again.
        if (areaPointsById.size() == 0) {
            loadAreas();
        }

        if (areasDrawn) {
            removeAreas();
        } else {
            drawAreas(areaPointsById);
        }
    }

    protected void moveCamera(LatLng position, double zoom, boolean zoomOut) {
        // A latitude or longitude of exactly 0 is skipped, as are a null position and a map that
        // is not ready or destroyed.
        if (mapboxMap != null && !mapView.isDestroyed() && position != null && position.getLatitude() != 0 && position.getLongitude() != 0) {

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(position);
            builder.zoom(zoom);
            // Bearing is reset to 0, so the map turns north-up on every move.
            builder.bearing(0.0);

            CameraPosition pos = builder.build();
            // Animates when zoomOut is true, with a duration from calculateZoom; otherwise the
            // camera jumps immediately.
            if (zoomOut) {
                CameraPosition current = mapboxMap.getCameraPosition();
                mapboxMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(pos),
                        calculateZoom(current.target, position));
            } else {
                mapboxMap.setCameraPosition(pos);
            }
        }
    }

    /**
     * Appends the first point to close the ring: [A, B, C] becomes [A, B, C, A]. An empty list is
     * returned unchanged, and the argument itself is modified.
     */
    protected ArrayList<LatLng> closePolygon(ArrayList<LatLng> points) {

        if (!points.isEmpty()) {
            points.add(points.get(0));
        }

        return points;
    }

}
