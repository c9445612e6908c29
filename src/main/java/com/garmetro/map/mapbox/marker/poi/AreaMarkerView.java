package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.cache.PoiNode;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an area node (drawn by AreaMarkerViewAdapter; the name AreaMarker is held
 * by the current view marker).
 */
public class AreaMarkerView extends PoiMarkerView {
    public AreaMarkerView(BaseMarkerViewOptions baseMarkerViewOptions, PoiNode node) {
        super(baseMarkerViewOptions, node);
    }
}
