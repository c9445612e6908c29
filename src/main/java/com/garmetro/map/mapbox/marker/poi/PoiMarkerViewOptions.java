package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewOptions;

/**
 * Options that add the marker of an area or city node to the map: an AreaMarkerView for an
 * "area" node, a CityMarkerView for any other.
 */
public class PoiMarkerViewOptions extends CKBaseMarkerViewOptions<PoiMarkerView, PoiMarkerViewOptions> {
    private PoiNode node;

    public PoiMarkerViewOptions node(PoiNode node) {
        this.node = node;
        return this;
    }

    @Override
    public PoiMarkerViewOptions getThis() {
        return this;
    }

    @Override
    public PoiMarkerView getMarker() {
        return "area".equals(node.data.getType()) ? new AreaMarkerView(this, node) : new CityMarkerView(this, node);
    }
}
