/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/** Keeps the symbols it creates until they are deleted. */
public class SymbolManager {

    private final List<Symbol> symbols = new ArrayList<>();
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;
    private Boolean iconIgnorePlacement;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style, String belowLayerId,
                         GeoJsonOptions geoJsonOptions) {
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public void setTextAllowOverlap(Boolean value) {
        textAllowOverlap = value;
    }

    public void setIconIgnorePlacement(Boolean value) {
        iconIgnorePlacement = value;
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(options);
        symbols.add(symbol);
        return symbol;
    }

    public List<Symbol> create(List<SymbolOptions> optionsList) {
        List<Symbol> created = new ArrayList<>();
        for (SymbolOptions options : optionsList) {
            created.add(create(options));
        }
        return created;
    }

    /**
     * The keys here are the symbols' current positions in the list, shifting after any delete,
     * unlike the plugin, whose keys are ids fixed when each symbol is created.
     */
    public LongSparseArray<Symbol> getAnnotations() {
        LongSparseArray<Symbol> annotations = new LongSparseArray<>();
        for (int i = 0; i < symbols.size(); i++) annotations.put(i, symbols.get(i));
        return annotations;
    }

    /**
     * Empty in this stub, since a Symbol's changes show at once here; the plugin draws them only
     * after update.
     */
    public void update(Symbol symbol) {
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol);
    }

    public void delete(List<Symbol> symbolList) {
        symbols.removeAll(symbolList);
    }
}
