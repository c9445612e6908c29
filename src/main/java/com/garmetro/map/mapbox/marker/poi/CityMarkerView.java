package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.cache.PoiNode;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of a city node (drawn by CityMarkerViewAdapter; the name CityMarker is held
 * by the current view marker).
 */
public class CityMarkerView extends PoiMarkerView {
    public CityMarkerView(BaseMarkerViewOptions baseMarkerViewOptions, PoiNode node) {
        super(baseMarkerViewOptions, node);
    }
}
