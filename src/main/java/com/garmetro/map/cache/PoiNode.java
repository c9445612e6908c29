/*
 * Holds one quadtree entry: its latitude/longitude, the zoom range [minZoom, maxZoom] in which it
 * is shown, and the PoiInfo payload returned by queries.
 */
package com.garmetro.map.cache;

public final class PoiNode {

    public float lat;
    public float lng;
    public int minZoom;
    public int maxZoom;
    public PoiInfo data;

    public PoiNode(float lat, float lng, int minZoom, int maxZoom, PoiInfo poiInfo) {
        this.lat = lat;
        this.lng = lng;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.data = poiInfo;
    }

    @Override
    public final String toString() {
        return getClass().getName() + " - [" + lat + " - " + lng + "] Z[" + minZoom + " - " + maxZoom + "] Data: " + data;
    }
}
