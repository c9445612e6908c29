package com.garmetro.map.mapbox.feature;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

/**
 * An area on the audio map: its name, code and how many audios it holds.
 */
public class AreaProperties extends FeatureProperties {
    public String name;
    public String areaCode;
    public int count;

    AreaProperties(JsonObject properties, Point point) {
        super(properties, point);
        name = string(properties, "name");
        areaCode = string(properties, "areaCode");
        count = (int) number(properties, "count", 0);
    }
}
