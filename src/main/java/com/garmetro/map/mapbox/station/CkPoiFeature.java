/*
 * A point of interest built from "poi" GeoJSON features or from entities, holding city, area, pid,
 * a zoom range and a raw type code. Its displayed type and image URL are resolved through
 * PoiTypesConfig and AppConfig, and identity rests on pid alone.
 */
package com.garmetro.map.mapbox.station;

import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.utils.PoiTypesConfig;
import com.mapbox.geojson.Point;

public final class CkPoiFeature extends PoiFeature implements CkDataType {

    private String cityCode;
    private String pid;
    /**
     * The MapFeature factories only build features where minZoom is at least 0 and no greater than
     * maxZoom.
     */
    private int minZoom;
    private int maxZoom;
    private String areaCode;
    /**
     * Raw type code, which is both looked up in PoiTypesConfig and substituted into the image URL.
     */
    private String poiType;

    CkPoiFeature(String name, Point geometry, String areaCode, String cityCode, String pid, int maxZoom, int minZoom, String poiType) {
        super(name, geometry);
        this.cityCode = cityCode;
        this.pid = pid;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.areaCode = areaCode;
        this.poiType = poiType;
    }

    @Override
    public final String getCityCode() {
        return this.cityCode;
    }

    @Override
    public final String getAreaCode() {
        return this.areaCode;
    }

    @Override
    public final String getPid() {
        return this.pid;
    }

    public final int getMaxZoom() {
        return this.maxZoom;
    }

    public final int getMinZoom() {
        return this.minZoom;
    }

    /**
     * Returns the configured type mapped from poiType, which need not equal the raw code.
     */
    @Override
    public final String getType() {
        return PoiTypesConfig.getInstance().getConfigForType(this.poiType).type;
    }

    /**
     * Returns null when no template is configured. Otherwise a template ending "{type}.png" with
     * poiType "cafe" ends "cafe.png".
     */
    public final String getImageUrl() {
        String url = AppConfig.getCkPoiImageUrl();
        if (url == null) {
            return null;
        }
        return url.replace("{type}", this.poiType);
    }

    public final boolean isCustomLocationType() {
        return this.poiType.equals("custom_poi");
    }

    /**
     * Two features with the same pid are equal even if their names or positions differ.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            return this.pid.equals(((CkPoiFeature)obj).pid);
        }
        return false;
    }

    /**
     * Hashes pid only, which keeps it consistent with equals.
     */
    @Override
    public final int hashCode() {
        return this.pid.hashCode();
    }

    @Override
    public final String getCKDataType() {
        return CkDataType.TYPE_POI;
    }
}
