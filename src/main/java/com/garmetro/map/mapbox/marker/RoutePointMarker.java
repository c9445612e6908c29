/*
 * Map marker that shows the route-point layout and anchors it at the middle of the view (0.5,
 * 0.5), so the view's center sits on the coordinate.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class RoutePointMarker extends BaseMarker {

    public RoutePointMarker(Context context, LatLng latLng) {
        super(context, latLng);
        setAnchor(0.5f, 0.5f);
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_route_point;
    }
}
