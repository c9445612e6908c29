/*
 * Holds a brief point of interest with its name, position and codes, built by
 * MapFeature.createBriefPoiProperties.
 */
package com.garmetro.map.mapbox.station;

import com.mapbox.geojson.Point;

public final class BriefPoiFeature extends MapFeature2 {
    public String name2;
    public String type;
    /**
     * The suffix is already appended here, so id "12" with suffix "_a" gives "12_a".
     */
    public String id;
    public String cityCode;
    public String areaCode;
    public String suffix;

    BriefPoiFeature(String name, Point geometry, String type, String id, String cityCode, String areaCode, String suffix) {
        super(name, geometry);
        this.name2 = name;
        this.type = type;
        this.id = id;
        this.cityCode = cityCode;
        this.areaCode = areaCode;
        this.suffix = suffix;
    }
}
