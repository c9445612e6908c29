/*
 * Bundles four annotation managers so callers create them together from one view, map and style,
 * and release them with one onDestroy call. The fields are set only in the constructor, so each
 * getter returns the same manager every time.
 */
package com.garmetro.map.mapbox;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager;
import com.mapbox.mapboxsdk.plugins.annotation.FillManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

/**
 * Holds one line, circle, fill and symbol manager built on the same map view, map and style.
 * All four are the annotation plugin's managers.
 */
public final class AnnotationManagers {
    private LineManager lineManager;
    private CircleManager circleManager;
    private FillManager fillManager;
    private SymbolManager symbolManager;

    /**
     * The four managers are built one after another on the same view, map and style, in the order
     * line, circle, fill, symbol.
     */
    public AnnotationManagers(CKMapView mapView, MapboxMap mapboxMap, Style style) {
        lineManager = new LineManager(mapView, mapboxMap, style);
        circleManager = new CircleManager(mapView, mapboxMap, style);
        fillManager = new FillManager(mapView, mapboxMap, style);
        symbolManager = new SymbolManager(mapView, mapboxMap, style);
    }

    /**
     * Releases all four managers. The fields are not cleared afterwards, so the getters still
     * return the destroyed managers.
     */
    public final void onDestroy() {
        lineManager.onDestroy();
        circleManager.onDestroy();
        fillManager.onDestroy();
        symbolManager.onDestroy();
    }

    public final LineManager getLineManager() {
        return lineManager;
    }

    public final CircleManager getCircleManager() {
        return circleManager;
    }

    public final FillManager getFillManager() {
        return fillManager;
    }

    public final SymbolManager getSymbolManager() {
        return symbolManager;
    }
}
