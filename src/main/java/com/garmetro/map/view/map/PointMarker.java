package com.garmetro.map.view.map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The one marker of a POI overlay; it is moved to the next POI's point when the overlay is reused.
 */
public class PointMarker extends OverlayItem {
    private GeoPoint point;

    public PointMarker(GeoPoint point) {
        super("", "", point);
        this.point = point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    @Override
    public IGeoPoint getPoint() {
        return point;
    }
}
