/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.maps.Style (org.maplibre.gl:android-sdk 9.6.0 /
 * android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs native code
 * that cannot load on the JVM: only the members the app calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Style {

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private String uri;

        /** Only recorded: no style is fetched. */
        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        Style build() {
            return new Style(uri);
        }
    }
}
