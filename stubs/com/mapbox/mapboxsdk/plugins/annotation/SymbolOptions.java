// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private Point point;
    private String iconImage;
    private Float iconSize;
    private Float[] iconOffset;
    private String textField;

    public SymbolOptions withLatLng(LatLng latLng) {
        point = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        return this;
    }

    public SymbolOptions withGeometry(Point point) { this.point = point; return this; }

    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }

    public SymbolOptions withIconSize(Float iconSize) { this.iconSize = iconSize; return this; }

    public SymbolOptions withIconOffset(Float[] iconOffset) { this.iconOffset = iconOffset; return this; }

    public SymbolOptions withTextField(String textField) { this.textField = textField; return this; }

    Symbol build(long id, SymbolManager manager) {
        Symbol symbol = new Symbol(id, point);
        symbol.iconImage = iconImage;
        symbol.iconSize = iconSize;
        symbol.iconOffset = iconOffset;
        symbol.textField = textField;
        return symbol;
    }
}
