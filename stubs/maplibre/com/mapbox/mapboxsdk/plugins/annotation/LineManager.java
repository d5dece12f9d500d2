/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.plugins.annotation.LineManager
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

/** Keeps the lines it creates until they are deleted. */
public class LineManager {

    private final List<Line> lines = new ArrayList<>();

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public List<Line> create(List<LineOptions> optionsList) {
        List<Line> created = new ArrayList<>();
        for (LineOptions options : optionsList) {
            Line line = new Line(options);
            lines.add(line);
            created.add(line);
        }
        return created;
    }

    public void delete(List<Line> lineList) {
        lines.removeAll(lineList);
    }
}
