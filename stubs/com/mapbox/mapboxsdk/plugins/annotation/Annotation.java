// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;

public abstract class Annotation {
    private final long id;
    protected final JsonObject jsonObject = new JsonObject();
    protected Geometry geometry;

    protected Annotation(long id, Geometry geometry) {
        this.id = id;
        this.geometry = geometry;
    }

    public long getId() { return id; }

    public Geometry getGeometry() { return geometry; }

    public void setGeometry(Geometry geometry) { this.geometry = geometry; }

    public JsonObject getData() { return jsonObject; }
}
