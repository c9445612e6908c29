/*
 * Point map feature for one transit station, plus a helper that turns a station entity into the
 * JSON property object for such a feature.
 */
package com.garmetro.map.mapbox.station;

import android.text.TextUtils;

import com.garmetro.map.entity.directions.DirectionStationEntity;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

public final class StationFeature extends MapFeature2 {
    public String stationId;
    public String stationName;
    public double latitude;
    public double longitude;

    StationFeature(String stationId, Point point, String stationName, double latitude, double longitude) {
        super(stationId, point);
        this.stationId = stationId;
        this.stationName = stationName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null rather than a partial object when the id or the name is empty or the location
     * is missing, so callers must handle null. A full result holds sid, name_text, lat, lng and
     * ckdata_type set to "station".
     */
    public static JsonObject toJsonProperties(DirectionStationEntity directionStationEntity) {
        JsonObject object = new JsonObject();
        if (TextUtils.isEmpty(directionStationEntity.sid)) {
            return null;
        }
        object.addProperty("sid", directionStationEntity.sid);
        if (TextUtils.isEmpty(directionStationEntity.name)) {
            return null;
        }
        object.addProperty("name_text", directionStationEntity.name);
        if (directionStationEntity.loc == null) {
            return null;
        }
        object.addProperty("lat", directionStationEntity.loc.lat);
        object.addProperty("lng", directionStationEntity.loc.lng);
        object.addProperty("ckdata_type", "station");
        return object;
    }
}
