/*
 * A sequence number with an ordered, growable list of map LatLng points.
 */
package com.quanenor.terminal.types;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class LatLngPath {
    public int sequence;
    public final ArrayList<LatLng> points = new ArrayList<LatLng>();
    public LatLngPath()    {

    }
}
