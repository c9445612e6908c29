package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an area or city node of the POI tree (drawn by AreaMarkerViewAdapter
 * or CityMarkerViewAdapter).
 */
public class PoiMarkerView extends CKMarker {
    private final PoiNode node;

    public PoiMarkerView(BaseMarkerViewOptions baseMarkerViewOptions, PoiNode node) {
        super(baseMarkerViewOptions);
        this.node = node;
    }

    public PoiNode getCKNodeData() {
        return node;
    }
}
