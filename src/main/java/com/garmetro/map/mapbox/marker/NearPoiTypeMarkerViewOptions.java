package com.garmetro.map.mapbox.marker;

/**
 * Options that add a NearPoiTypeMarker to the map.
 */
public class NearPoiTypeMarkerViewOptions extends CKBaseMarkerViewOptions<NearPoiTypeMarker, NearPoiTypeMarkerViewOptions> {
    @Override
    public NearPoiTypeMarkerViewOptions getThis() {
        return this;
    }

    @Override
    public NearPoiTypeMarker getMarker() {
        return new NearPoiTypeMarker(this);
    }
}
