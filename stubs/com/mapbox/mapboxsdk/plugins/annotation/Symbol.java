// Stand-in for the Mapbox Android SDK annotation plugin (its map engine is native and can't load on
// the JVM): keeps the annotations the app makes, draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol extends Annotation {
    String iconImage;
    Float iconSize;
    Float[] iconOffset;
    String textField;

    Symbol(long id, Point point) {
        super(id, point);
    }

    public LatLng getLatLng() {
        Point p = (Point) geometry;
        return new LatLng(p.latitude(), p.longitude());
    }

    public void setLatLng(LatLng latLng) { geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()); }

    public String getIconImage() { return iconImage; }

    public Float getIconSize() { return iconSize; }

    public Float[] getIconOffset() { return iconOffset; }

    public String getTextField() { return textField; }
}
