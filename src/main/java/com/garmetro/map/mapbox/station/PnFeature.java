/*
 * A feature holding only a name and a point, tagged with ckdata_type "pn".
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public final class PnFeature extends MapFeature2 implements CkDataType {

    PnFeature(String name, Point geometry) {
        super(name, geometry);
    }

    @Override
    public final String getCKDataType() {
        return TYPE_PN;
    }
}
