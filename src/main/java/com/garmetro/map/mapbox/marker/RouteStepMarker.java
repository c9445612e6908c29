package com.garmetro.map.mapbox.marker;

import com.garmetro.map.entity.directions.DirectionStep;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of a route step's icon: the step, whether it starts the step and whether
 * the step is a transit ride.
 */
public class RouteStepMarker extends CKMarker {
    private final DirectionStep step;
    private final boolean start;
    private final boolean transit;

    public RouteStepMarker(BaseMarkerViewOptions baseMarkerViewOptions, DirectionStep step, boolean start, boolean transit) {
        super(baseMarkerViewOptions);
        this.step = step;
        this.start = start;
        this.transit = transit;
    }

    public DirectionStep getStep() {
        return step;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isTransit() {
        return transit;
    }
}
