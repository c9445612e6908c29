package com.garmetro.map.mapbox.feature;

import com.garmetro.map.mapbox.station.CkDataType;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;

/**
 * A map item of the older map modes (audio, audio tab, area, image preset), read from a rendered
 * feature: its id, point and zoom range. The kind comes from the feature's "ckdata_type"
 * ("audio", "audio_tab", "area", "preset"); the other properties are read under the field names.
 */
public abstract class FeatureProperties extends MapFeature2 {
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_AUDIO_TAB = "audio_tab";
    public static final String TYPE_AREA = "area";
    public static final String TYPE_PRESET = "preset";

    public String id;
    public double lat;
    public double lng;
    public float minZoom;
    public float maxZoom;

    protected FeatureProperties(JsonObject properties, Point point) {
        super(string(properties, "id"), point);
        this.id = string(properties, "id");
        this.lat = point.latitude();
        this.lng = point.longitude();
        this.minZoom = (float) number(properties, "minZoom", 0);
        this.maxZoom = (float) number(properties, "maxZoom", 24);
    }

    /**
     * Null for a feature that is no point or of no old map-item kind.
     */
    public static FeatureProperties createFeatureProperties(Feature feature) {
        JsonObject properties = feature.properties();
        if (properties == null || !(feature.geometry() instanceof Point)) {
            return null;
        }
        Point point = (Point) feature.geometry();
        String type = string(properties, CkDataType.KEY_CKDATA_TYPE);
        if (TYPE_AUDIO.equals(type)) {
            return new AudioProperties(properties, point);
        } else if (TYPE_AUDIO_TAB.equals(type)) {
            return new AudioTabProperties(properties, point);
        } else if (TYPE_AREA.equals(type)) {
            return new AreaProperties(properties, point);
        } else if (TYPE_PRESET.equals(type)) {
            return new PresetMarkerProperties(properties, point);
        }
        return null;
    }

    static String string(JsonObject properties, String key) {
        JsonElement e = properties.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double number(JsonObject properties, String key, double fallback) {
        JsonElement e = properties.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }
}
