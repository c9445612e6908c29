// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class SymbolManager extends AnnotationManager<Symbol> {
    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapView, mapboxMap, style);
    }

    public Symbol create(SymbolOptions options) {
        return add(options.build(nextId(), this));
    }
}
