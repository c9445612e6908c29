// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Web Mercator with 512 px tiles: the camera target sits at the centre of the map view, the view
 * turned by the camera bearing. Tilt is not drawn.
 */
public class Projection {
    private static final double TILE_SIZE = 512;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /** View width in px; the screen's width until the view is laid out. */
    public float getWidth() {
        int w = mapView.getWidth();
        return w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    public float getHeight() {
        int h = mapView.getHeight();
        return h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    /** Pixel position in the Mercator world at the given zoom. */
    public PointF worldPoint(LatLng latLng, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latLng.getLatitude()));
        double x = (latLng.getLongitude() + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(lat));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new PointF((float) x, (float) y);
    }

    public LatLng fromWorldPoint(PointF point, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lng = point.x / size * 360 - 180;
        double n = Math.PI - 2 * Math.PI * point.y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        PointF world = worldPoint(location, camera.zoom);
        PointF center = worldPoint(camera.target, camera.zoom);
        double dx = world.x - center.x, dy = world.y - center.y;
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (getWidth() / 2 + sx), (float) (getHeight() / 2 + sy));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        PointF center = worldPoint(camera.target, camera.zoom);
        double sx = point.x - getWidth() / 2, sy = point.y - getHeight() / 2;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        return fromWorldPoint(new PointF((float) (center.x + dx), (float) (center.y + dy)), camera.zoom);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        double zoom = mapboxMap.getCameraPosition().zoom;
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / (TILE_SIZE * Math.pow(2, zoom));
    }

    public VisibleRegion getVisibleRegion() {
        float w = getWidth(), h = getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h));
        LatLng nearRight = fromScreenLocation(new PointF(w, h));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }
}
