package com.garmetro.map.mapbox.marker;

/**
 * Options that add a search result pin (a CKMarker that SearchResultMarkerViewAdapter draws) to
 * the map.
 */
public class SearchResultMarkerViewOptions extends CKBaseMarkerViewOptions<CKMarker, SearchResultMarkerViewOptions> {
    @Override
    public SearchResultMarkerViewOptions getThis() {
        return this;
    }

    @Override
    public CKMarker getMarker() {
        return new CKMarker(this);
    }
}
