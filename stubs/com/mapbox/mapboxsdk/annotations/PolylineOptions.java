// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class PolylineOptions {
    private final Polyline polyline = new Polyline();

    public PolylineOptions add(LatLng point) { polyline.addPoint(point); return this; }

    public PolylineOptions addAll(List<LatLng> points) { for (LatLng p : points) polyline.addPoint(p); return this; }

    public PolylineOptions color(int color) { polyline.setColor(color); return this; }

    public PolylineOptions width(float width) { polyline.setWidth(width); return this; }

    public PolylineOptions alpha(float alpha) { polyline.setAlpha(alpha); return this; }

    public Polyline getPolyline() { return polyline; }
}
