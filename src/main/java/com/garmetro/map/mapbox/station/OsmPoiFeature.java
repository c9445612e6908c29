/*
 * A point of interest from features without ckdata_type, holding class, subclass, feature id and
 * English name. Its pid is a name-based UUID built from the position and those attributes; it is
 * computed once and drives equals and hashCode. City and area codes come from the main map's
 * current mode, not from the feature.
 */
package com.garmetro.map.mapbox.station;

import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.MapboxUtils;
import com.mapbox.geojson.Point;

import java.util.UUID;

public final class OsmPoiFeature extends PoiFeature {
    private String clazz;
    private String subclass;
    private String id;
    private String englishName;
    /**
     * Filled on the first getPid call and reused afterwards.
     */
    private String pidCache;

    OsmPoiFeature(String name, Point geometry, String clazz, String subclass, String id, String englishName) {
        super(name, geometry);
        this.clazz = clazz;
        this.subclass = subclass;
        this.id = id;
        this.englishName = englishName;
    }

    /**
     * Returns null when either the URL template or the type is missing.
     */
    public final String getImageUrl() {
        String url = AppConfig.getOsmPoiImageUrl();
        String osmType = getOSMType();
        if (url == null || osmType == null) {
            return null;
        }
        return url.replace("{type}", osmType);
    }

    /**
     * subclass is preferred, and class is used only when subclass is null.
     */
    public final String getOSMType() {
        if (this.subclass != null) {
            return this.subclass;
        }
        return this.clazz;
    }

    // Stable id derived from the rounded position and the OSM attributes
    @Override
    public final String getPid() {
        // The key joins both latLngE5 values with a comma, then id, class and subclass each
        // followed by a semicolon, with nulls as empty text. nameUUIDFromBytes gives an MD5 type 3
        // UUID, and removing the dashes leaves 32 hex characters.
        if (this.pidCache == null) {
            this.pidCache = UUID.nameUUIDFromBytes((MapboxUtils.latLngE5(getGeometry().latitude()) + "," +
                    MapboxUtils.latLngE5(getGeometry().longitude()) + ";" +
                    (this.id == null ? "" : this.id) + ";" +
                    (this.clazz == null ? "" : this.clazz) + ";" +
                    (this.subclass == null ? "" : this.subclass) + ";").getBytes()
            ).toString().replace("-", "");
        }
        return this.pidCache;
    }

    @Override
    public final String getCityCode() {
        // Reads the current map state on each call, so the same feature can report different codes
        // over time.
        return MainMapStatusManager.getMapModeCityCode();
    }

    @Override
    public final String getAreaCode() {
        return AreasManager.getNonNullAreaCode(MainMapStatusManager.getMapModeCityCode());
    }

    public final String getClazz() {
        return this.clazz;
    }

    public final String getSubclass() {
        return this.subclass;
    }

    public final String getId() {
        return this.id;
    }

    public final String getEnglishName() {
        return this.englishName;
    }

    /**
     * Matching pids, and so the same position and attributes, make two features equal even when
     * their names differ.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            return this.getPid().equals(((OsmPoiFeature)obj).getPid());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.getPid().hashCode();
    }

    @Override
    public final String getType() {
        // Every feature of this class reports the fixed type "osm".
        return "osm";
    }
}
