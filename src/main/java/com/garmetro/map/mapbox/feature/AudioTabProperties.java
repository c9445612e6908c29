package com.garmetro.map.mapbox.feature;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

/**
 * A tab of audios on the audio map: its name, area and how many audios it holds.
 */
public class AudioTabProperties extends FeatureProperties {
    public String name;
    public String areaCode;
    public int count;

    AudioTabProperties(JsonObject properties, Point point) {
        super(properties, point);
        name = string(properties, "name");
        areaCode = string(properties, "areaCode");
        count = (int) number(properties, "count", 0);
    }
}
