// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the annotations of one kind made on a map and style. */
public abstract class AnnotationManager<T extends Annotation> {
    protected final MapView mapView;
    protected final MapboxMap mapboxMap;
    protected Style style;
    protected final Map<Long, T> annotations = new LinkedHashMap<>();
    private long nextId;
    private boolean destroyed;

    protected AnnotationManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.style = style;
    }

    protected long nextId() { return nextId++; }

    protected T add(T annotation) {
        annotations.put(annotation.getId(), annotation);
        return annotation;
    }

    public Map<Long, T> getAnnotations() { return annotations; }

    public void delete(T annotation) { annotations.remove(annotation.getId()); }

    public void deleteAll() { annotations.clear(); }

    public void onDestroy() {
        destroyed = true;
        annotations.clear();
    }

    public boolean isDestroyed() { return destroyed; }
}
