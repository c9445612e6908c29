// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** Mapbox 5.x annotation: an id and the map holding it. */
public abstract class Annotation implements Comparable<Annotation> {
    private long id = -1;
    protected MapboxMap mapboxMap;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public void setMapboxMap(MapboxMap mapboxMap) { this.mapboxMap = mapboxMap; }

    protected MapboxMap getMapboxMap() { return mapboxMap; }

    public void remove() {
        if (mapboxMap != null) mapboxMap.removeAnnotation(this);
    }

    @Override public int compareTo(Annotation other) {
        return Long.compare(other.id, id);
    }
}
