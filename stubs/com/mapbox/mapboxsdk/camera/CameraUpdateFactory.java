// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Each update computes a full position from the map's current one; fields a builder left unset
 * (negative) keep the current value.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    static CameraPosition merge(CameraPosition current, LatLng target, double zoom, double bearing, double tilt) {
        return new CameraPosition(target != null ? target : current.target,
                zoom >= 0 ? zoom : current.zoom,
                tilt >= 0 ? tilt : current.tilt,
                bearing >= 0 ? bearing : current.bearing);
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return map -> merge(map.getCameraPosition(), cameraPosition.target, cameraPosition.zoom, cameraPosition.bearing, cameraPosition.tilt);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> merge(map.getCameraPosition(), latLng, -1, -1, -1);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> merge(map.getCameraPosition(), latLng, zoom, -1, -1);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
        return map -> {
            // Fits the bounds, north up, into the view less the padding (Web Mercator).
            float width = Math.max(1, map.getProjection().getWidth() - paddingLeft - paddingRight);
            float height = Math.max(1, map.getProjection().getHeight() - paddingTop - paddingBottom);
            PointF ne = map.getProjection().worldPoint(bounds.getNorthEast(), 0);
            PointF sw = map.getProjection().worldPoint(bounds.getSouthWest(), 0);
            double dx = Math.max(1e-9, Math.abs(ne.x - sw.x));
            double dy = Math.max(1e-9, Math.abs(ne.y - sw.y));
            double zoom = Math.min(Math.log(width / dx) / Math.log(2), Math.log(height / dy) / Math.log(2));
            zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
            // centre of the padded area
            double scale = Math.pow(2, zoom);
            float cx = (float) ((ne.x + sw.x) / 2 * scale);
            float cy = (float) ((ne.y + sw.y) / 2 * scale);
            float offsetX = (paddingLeft - paddingRight) / 2f;
            float offsetY = (paddingTop - paddingBottom) / 2f;
            LatLng center = map.getProjection().fromWorldPoint(new PointF(cx - offsetX, cy - offsetY), zoom);
            return new CameraPosition(center, zoom, 0, 0);
        };
    }

    public static CameraUpdate zoomIn() {
        return map -> merge(map.getCameraPosition(), null, map.getCameraPosition().zoom + 1, -1, -1);
    }

    public static CameraUpdate zoomOut() {
        return map -> merge(map.getCameraPosition(), null, Math.max(0, map.getCameraPosition().zoom - 1), -1, -1);
    }

    public static CameraUpdate zoomTo(final double zoom) {
        return map -> merge(map.getCameraPosition(), null, zoom, -1, -1);
    }

    public static CameraUpdate zoomBy(final double amount) {
        return map -> merge(map.getCameraPosition(), null, Math.max(0, map.getCameraPosition().zoom + amount), -1, -1);
    }

    public static CameraUpdate bearingTo(final double bearing) {
        return map -> merge(map.getCameraPosition(), null, -1, bearing, -1);
    }

    public static CameraUpdate tiltTo(final double tilt) {
        return map -> merge(map.getCameraPosition(), null, -1, -1, tilt);
    }
}
