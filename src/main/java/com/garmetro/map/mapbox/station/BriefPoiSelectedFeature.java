/*
 * Holds the same fields as BriefPoiFeature under a distinct class, built by
 * MapFeature.createBriefPoiSelectedProperties.
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public final class BriefPoiSelectedFeature extends MapFeature2 {
    public String name3;
    public String type;
    /**
     * Holds the entity id with the suffix appended, the same value stored in suffix added to the
     * end.
     */
    public String id;
    public String cityCode;
    public String areaCode;
    public String suffix;

    BriefPoiSelectedFeature(String name, Point geometry, String type, String id, String cityCode, String areaCode, String suffix) {
        super(name, geometry);
        this.name3 = name;
        this.type = type;
        this.id = id;
        this.cityCode = cityCode;
        this.areaCode = areaCode;
        this.suffix = suffix;
    }
}
