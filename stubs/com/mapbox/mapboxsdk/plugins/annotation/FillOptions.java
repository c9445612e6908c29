// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;

public class FillOptions {
    private Geometry geometry;

    public FillOptions withGeometry(Geometry geometry) { this.geometry = geometry; return this; }

    Fill build(long id, FillManager manager) {
        return new Fill(id, geometry);
    }
}
