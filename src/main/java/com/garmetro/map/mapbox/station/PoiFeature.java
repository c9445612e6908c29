/*
 * Base for point-of-interest features; each subclass must supply city code, area code, type and
 * pid.
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public abstract class PoiFeature extends MapFeature2 {

    PoiFeature(String name, Point geometry) {
        super(name, geometry);
    }

    public abstract String getCityCode();

    public abstract String getAreaCode();

    public abstract String getType();

    public abstract String getPid();
}
