package com.garmetro.map.mapbox;

/**
 * Told by CKSupportMapFragment.getMapAsync once the fragment's map is ready.
 */
public interface MapReadyCallback {
    void onMapReady(CKMapboxMap mapboxMap);
}
