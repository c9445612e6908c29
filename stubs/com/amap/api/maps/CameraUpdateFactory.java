// Stand-in for the AMap (Gaode) 3D map SDK: AMap cannot be had from Maven Central. Makes camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float minZoom, float maxZoom) {
                return new CameraPosition(position.target, clamp(position.zoom, minZoom, maxZoom), position.tilt, position.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float minZoom, float maxZoom) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float minZoom, float maxZoom) {
                return new CameraPosition(current.target, clamp(zoom, minZoom, maxZoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float minZoom, float maxZoom) {
                return new CameraPosition(current.target, clamp(current.zoom + amount, minZoom, maxZoom), current.tilt, current.bearing);
            }
        };
    }

    static float clamp(float zoom, float min, float max) {
        return Math.max(min, Math.min(max, zoom));
    }
}
