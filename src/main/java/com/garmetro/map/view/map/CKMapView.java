/*
 * Map view that keeps its own MapController, reports whether a fling is in progress, gives the
 * visible area as a BoundingBox, and zooms to fit a list of points, with or without animation.
 */
package com.garmetro.map.view.map;

import android.content.Context;
import android.util.AttributeSet;

import com.garmetro.map.cache.BoundingBox;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class CKMapView extends MapView {

    private static final String TAG = "CKMapView";

    /**
     * Created in each constructor and returned by getController in place of the base class's
     * controller.
     */
    private MapController controller;

    public CKMapView(Context context) {
        super(context);
        controller = new MapController(this);
    }

    public CKMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new MapController(this);
    }

    public boolean isFlinging() {
        return mIsFlinging;
    }

    /**
     * Get current map view visible bounding box
     */
    public BoundingBox getCurrentBoundingBox() {
        // The projection's north-east and south-west corners give the visible area, passed in the
        // order SW longitude, NE latitude, NE longitude, SW latitude.
        Projection iProjection = this.getProjection();
        IGeoPoint GeoPointNE = iProjection.getNorthEast();
        IGeoPoint GeoPointSW = iProjection.getSouthWest();
        return new BoundingBox(GeoPointSW.getLongitude(), GeoPointNE.getLatitude(), GeoPointNE.getLongitude(), GeoPointSW.getLatitude());
    }

    /**
     * Zoom the map to the bounding box of the given points
     */
    public void setVisiblePart(ArrayList<GeoPoint> geoPoints, boolean isAnimation) {
        if (geoPoints == null || geoPoints.size() == 0)
            return;
        // Extremes start at the opposite limits so the first point replaces each of them, e.g.
        // points (lat 10, lon 20) and (lat 12, lon 18) give north 12, south 10, east 20, west 18.
        double mint, maxt, ming, maxg;
        mint = 90;      // min Latitude
        ming = 180;     // min Longitude
        maxt = -90;     // max Latitude
        maxg = -180;    // max Longitude

        for (GeoPoint geoPoint : geoPoints) {
            maxt = Math.max(maxt, geoPoint.getLatitude());
            mint = Math.min(mint, geoPoint.getLatitude());
            ming = Math.min(ming, geoPoint.getLongitude());
            maxg = Math.max(maxg, geoPoint.getLongitude());
        }

        if (maxt < mint) {
            mint = 0;
            maxt = 0;
        }
        if (maxg < ming) {
            ming = 0;
            maxg = 0;
        }

        // BoundingBoxE6 takes north, east, south and west in that order.
        BoundingBoxE6 boundingBoxE6 = new BoundingBoxE6(maxt, maxg, mint, ming);
        new StringBuilder("Set visible part to: ").append(boundingBoxE6.toString());
        this.zoomToBoundingBox(boundingBoxE6, isAnimation);
    }

    public void setVisiblePart(ArrayList<GeoPoint> geoPoints) {
        this.setVisiblePart(geoPoints, false);
    }

    @Override
    public IMapController getController() {
        return controller;
    }
}
