package com.garmetro.map.mapbox.marker;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of a route's start or end point.
 */
public class RouteEndsMarker extends CKMarker {
    private final boolean startPoint;

    public RouteEndsMarker(BaseMarkerViewOptions baseMarkerViewOptions, boolean startPoint) {
        super(baseMarkerViewOptions);
        this.startPoint = startPoint;
    }

    public boolean isStartPoint() {
        return startPoint;
    }
}
