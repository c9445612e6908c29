package com.garmetro.map.mapbox.feature;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

/**
 * An audio on the audio map: its audio set, image, area and city, and the points of the previous
 * and next audio.
 */
public class AudioProperties extends FeatureProperties {
    public String audioSetId;
    public String name;
    public String image;
    public String iconUrl;
    public String areaCode;
    public String cityCode;
    public double previousLat;
    public double previousLng;
    public double nextLat;
    public double nextLng;

    AudioProperties(JsonObject properties, Point point) {
        super(properties, point);
        audioSetId = string(properties, "audioSetId");
        name = string(properties, "name");
        image = string(properties, "image");
        iconUrl = string(properties, "iconUrl");
        areaCode = string(properties, "areaCode");
        cityCode = string(properties, "cityCode");
        previousLat = number(properties, "previousLat", lat);
        previousLng = number(properties, "previousLng", lng);
        nextLat = number(properties, "nextLat", lat);
        nextLng = number(properties, "nextLng", lng);
    }
}
