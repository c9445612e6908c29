/*
 * Turns Mapbox GeoJSON features and app entities into typed map feature objects.
 * createFeatureProperties reads ckdata_type to pick the poi, pn or station builder, and treats
 * features without that key as OSM points of interest. Each builder returns null when the geometry
 * is not a point or a required property is missing or empty. Other factories build cluster, brief
 * and entity-based features, and toJsonProperties writes a CkPoiFeature back into property form.
 */
package com.garmetro.map.mapbox.station;

import android.text.TextUtils;

import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.AreasManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Map;

public abstract class MapFeature<T extends Geometry> {

    private String name;
    private T geometry;
    /**
     * Set only by createFeatureProperties, so features from the other factories return null here.
     */
    private JsonObject properties;

    MapFeature(String name, T geometry) {
        this.name = name;
        this.geometry = geometry;
    }

    public final String getName() {
        return name;
    }

    public final T getGeometry() {
        return geometry;
    }

    public final JsonObject getProperties() {
        return properties;
    }

    public static MapFeature createFeatureProperties(Feature feature) {
        MapFeature result;
        JsonObject properties = feature.properties();
        // Any other ckdata_type value, "sl" included, gives a null result.
        if (properties.has(CkDataType.KEY_CKDATA_TYPE)) {
            String ckdataType = properties.get(CkDataType.KEY_CKDATA_TYPE).getAsString();
            if (CkDataType.TYPE_POI.equals(ckdataType)) {
                result = MapFeature.createCkPoiFeature(feature);
            } else if (CkDataType.TYPE_PN.equals(ckdataType)) {
                result = MapFeature.createPnFeature(feature);
            } else if (CkDataType.TYPE_STATION.equals(ckdataType)) {
                result = MapFeature.createStationFeature(feature);
            } else {
                result = null;
            }
        } else {
            result = MapFeature.createOsmPoiFeature(feature);
        }
        if (result != null) {
            // The result shares the feature's own JsonObject rather than a copy made here.
            result.properties = properties;
        }
        return result;
    }

    public static ClusterFeature createFavoriteClusterFeatureProperties(Feature feature) {
        Geometry geometry = feature.geometry();
        if (!(geometry instanceof Point)) {
            return null;
        }
        JsonObject properties = feature.properties();
        // Both "point_count" and "cluster" must be present. A count of 12 becomes the name "12".
        if (!properties.has("point_count") || !properties.has("cluster")) {
            return null;
        }
        int count = properties.get("point_count").getAsInt();
        return new ClusterFeature(String.valueOf(count), (Point) geometry);
    }

    private static OsmPoiFeature createOsmPoiFeature(Feature feature) {
        Geometry geometry = feature.geometry();
        if (!(geometry instanceof Point)) {
            return null;
        }
        JsonObject properties = feature.properties();
        String name = properties.has("name") ? properties.get("name").getAsString() : null;
        String nameEn = properties.has("name_en") ? properties.get("name_en").getAsString() : null;
        // When "name" is missing or empty, the first non-empty property whose key starts with
        // "name" is used, in iteration order. "name_en" can qualify this way.
        if (TextUtils.isEmpty(name)) {
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                if (entry.getKey().startsWith("name")) {
                    name = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(name)) {
                        break;
                    }
                }
            }
        }
        // Features with no usable name are dropped.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String clazz = properties.has("class") ? properties.get("class").getAsString() : null;
        String subclass = properties.has("subclass") ? properties.get("subclass").getAsString() : null;
        // The id may be null; OsmPoiFeature.getPid treats a null id as empty text.
        String id = feature.id();
        return new OsmPoiFeature(name, (Point) geometry, clazz, subclass, id, nameEn);
    }

    private static CkPoiFeature createCkPoiFeature(Feature feature) {
        Geometry geometry = feature.geometry();
        if (!(geometry instanceof Point)) {
            return null;
        }
        JsonObject properties = feature.properties();
        if (properties == null) {
            return null;
        }
        // Six keys are required, while areaCode is optional and is handled below.
        if (!properties.has("cityCode")) {
            return null;
        }
        if (!properties.has("pid")) {
            return null;
        }
        if (!properties.has("name")) {
            return null;
        }
        if (!properties.has("minzoom")) {
            return null;
        }
        if (!properties.has("maxzoom")) {
            return null;
        }
        if (!properties.has("type")) {
            return null;
        }
        String cityCode = properties.get("cityCode").getAsString();
        if (TextUtils.isEmpty(cityCode)) {
            return null;
        }
        // A missing or JSON-null areaCode is derived from cityCode through AreasManager, and an
        // empty result rejects the feature.
        String areaCode = properties.has("areaCode") && !properties.get("areaCode").isJsonNull() ?
                properties.get("areaCode").getAsString() : AreasManager.getAreaCode(cityCode);
        if (TextUtils.isEmpty(areaCode)) {
            return null;
        }
        String pid = properties.get("pid").getAsString();
        if (TextUtils.isEmpty(pid)) {
            return null;
        }
        String name = properties.get("name").getAsString();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String type = properties.get("type").getAsString();
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        // minzoom must be at least 0 and no greater than maxzoom. A range of 3 to 2 is rejected,
        // and 5 to 5 is kept.
        int minzoom = properties.get("minzoom").getAsInt();
        if (minzoom < 0) {
            return null;
        }
        int maxzoom = properties.get("maxzoom").getAsInt();
        if (minzoom > maxzoom) {
            return null;
        }
        // The constructor takes maxzoom before minzoom.
        return new CkPoiFeature(name, (Point) geometry, areaCode, cityCode, pid, maxzoom, minzoom, type);
    }

    /**
     * Writes the keys createCkPoiFeature reads, plus ckdata_type "poi", so the result can pass
     * through createFeatureProperties again. "type" comes from getType, the configured type, not
     * the raw code.
     */
    public static JsonObject toJsonProperties(CkPoiFeature feature) {
        JsonObject properties = new JsonObject();
        properties.addProperty("pid", feature.getPid());
        properties.addProperty("areaCode", feature.getAreaCode());
        properties.addProperty("cityCode", feature.getCityCode());
        properties.addProperty("name", feature.getName());
        properties.addProperty("type", feature.getType());
        properties.addProperty("minzoom", feature.getMinZoom());
        properties.addProperty("maxzoom", feature.getMaxZoom());
        properties.addProperty("ckdata_type", CkDataType.TYPE_POI);
        return properties;
    }

    /**
     * Only a non-empty name is required besides the point geometry.
     */
    private static PnFeature createPnFeature(Feature feature) {
        Geometry geometry = feature.geometry();
        if (!(geometry instanceof Point)) {
            return null;
        }
        JsonObject properties = feature.properties();
        if (!properties.has("name")) {
            return null;
        }
        String name = properties.get("name").getAsString();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return new PnFeature(name, (Point) geometry);
    }

    private static StationFeature createStationFeature(Feature feature) {
        Geometry geometry = feature.geometry();
        if (!(geometry instanceof Point)) {
            return null;
        }
        JsonObject properties = feature.properties();
        if (properties == null) {
            return null;
        }
        if (!properties.has("sid")) {
            return null;
        }
        if (!properties.has("name_text")) {
            return null;
        }
        if (!properties.has("lat")) {
            return null;
        }
        if (!properties.has("lng")) {
            return null;
        }
        String sid = properties.get("sid").getAsString();
        if (TextUtils.isEmpty(sid)) {
            return null;
        }
        String nameText = properties.get("name_text").getAsString();
        if (TextUtils.isEmpty(nameText)) {
            return null;
        }
        double lat = properties.get("lat").getAsDouble();
        double lng = properties.get("lng").getAsDouble();
        // sid becomes the feature name, and name_text is passed separately. lat and lng come from
        // the properties, not from the point geometry.
        return new StationFeature(sid, (Point) geometry, nameText, lat, lng);
    }

    /**
     * Builds a CkPoiFeature from an entity instead of GeoJSON. Here areaCode is not checked, and
     * cityCode is only checked for null, so an empty value passes.
     */
    public static CkPoiFeature createCKPoiFeatureProperties(FeatureEntity entity) {
        if (entity == null) {
            return null;
        }
        if (entity.properties == null) {
            return null;
        }
        String areaCode = entity.getAreaCode();
        LatLng latLng = entity.getLatLng();
        if (latLng == null) {
            return null;
        }
        String cityCode = entity.properties.citycode;
        if (cityCode == null) {
            return null;
        }
        String pid = entity.properties.id;
        if (TextUtils.isEmpty(pid)) {
            return null;
        }
        String name = entity.properties.title;
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String type = entity.getPoiTypesEntity().type;
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        int minZoom = entity.properties.zoom;
        if (minZoom < 0) {
            return null;
        }
        int maxZoom = entity.properties.maxzoom;
        if (minZoom > maxZoom) {
            return null;
        }
        // Point.fromLngLat takes longitude first, so the LatLng parts are swapped into that order.
        return new CkPoiFeature(name,
                Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()),
                areaCode,
                cityCode,
                pid,
                maxZoom,
                minZoom,
                type
        );
    }

    /**
     * No null checks are made, and the suffix is appended to the id, as in "12" plus "_a" giving
     * "12_a".
     */
    public static BriefPoiFeature createBriefPoiProperties(BriefPoiEntity entity, String suffix) {
        return new BriefPoiFeature(entity.title,
                Point.fromLngLat(entity.lng, entity.lat),
                entity.type,
                entity.id + suffix,
                entity.citycode,
                entity.areacode,
                suffix
        );
    }

    /**
     * Builds the same values as createBriefPoiProperties, but into the selected-feature class.
     */
    public static BriefPoiSelectedFeature createBriefPoiSelectedProperties(BriefPoiEntity entity, String suffix) {
        return new BriefPoiSelectedFeature(entity.title,
                Point.fromLngLat(entity.lng, entity.lat),
                entity.type,
                entity.id + suffix,
                entity.citycode,
                entity.areacode,
                suffix
        );
    }
}
