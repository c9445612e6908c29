package com.garmetro.map.mapbox.marker;

/**
 * Options that add a NearPoiCircleMarker to the map.
 */
public class NearPoiCircleMarkerViewOptions extends CKBaseMarkerViewOptions<NearPoiCircleMarker, NearPoiCircleMarkerViewOptions> {
    @Override
    public NearPoiCircleMarkerViewOptions getThis() {
        return this;
    }

    @Override
    public NearPoiCircleMarker getMarker() {
        return new NearPoiCircleMarker(this);
    }
}
