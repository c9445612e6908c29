/*
 * A cluster point whose name is its point count written as text.
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public final class ClusterFeature extends MapFeature2 {
    ClusterFeature(String name, Point geometry) {
        super(name, geometry);
    }
}
