package com.garmetro.map.mapbox.marker;

import com.garmetro.map.entity.directions.DirectionStep;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker at the boarding (start) or alighting stop of a transit step.
 */
public class RouteTransitMarker extends CKMarker {
    private final DirectionStep directionStep;
    private final boolean start;

    public RouteTransitMarker(BaseMarkerViewOptions baseMarkerViewOptions, DirectionStep directionStep, boolean start) {
        super(baseMarkerViewOptions);
        this.directionStep = directionStep;
        this.start = start;
    }

    public DirectionStep getDirectionStep() {
        return directionStep;
    }

    public boolean isStart() {
        return start;
    }
}
