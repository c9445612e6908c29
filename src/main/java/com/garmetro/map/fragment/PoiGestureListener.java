package com.garmetro.map.fragment;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Taps on the POI marker of MapFragment: a tap centres the map on the marker; a long press is
 * left to the map.
 */
final class PoiGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    final MapFragment fragment;

    PoiGestureListener(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        this.fragment.mapView.getController().animateTo(item.getPoint());
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, OverlayItem item) {
        return false;
    }
}
