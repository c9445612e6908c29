package com.garmetro.map.mapbox.feature;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

/**
 * An image preset on the image map: its preset id, icon and title.
 */
public class PresetMarkerProperties extends FeatureProperties {
    public String presetId;
    public String iconUri;
    public String title;

    PresetMarkerProperties(JsonObject properties, Point point) {
        super(properties, point);
        presetId = string(properties, "presetId");
        iconUri = string(properties, "iconUri");
        title = string(properties, "title");
    }
}
