// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;

public class LineOptions {
    private Geometry geometry;

    public LineOptions withGeometry(Geometry geometry) { this.geometry = geometry; return this; }

    Line build(long id, LineManager manager) {
        return new Line(id, geometry);
    }
}
