/*
 * Fixes MapFeature's geometry type to a single Point.
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public abstract class MapFeature2 extends MapFeature<Point> {
    protected MapFeature2(String CKDataID, Point geometry) {
        super(CKDataID, geometry);
    }
}
