// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;

public class CircleOptions {
    private Geometry geometry;

    public CircleOptions withGeometry(Geometry geometry) { this.geometry = geometry; return this; }

    Circle build(long id, CircleManager manager) {
        return new Circle(id, geometry);
    }
}
