/*
 * Marker for a route's start or end point: one image from marker_route_ends, anchored at
 * horizontal centre and 70% down, and raised with setZ(100) once its view is built.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class RouteEndMarkerView extends BaseMarker {

    private ImageView imageView;

    public RouteEndMarkerView(Context context, LatLng position) {
        super(context, position);
        this.setAnchor(0.5f, 0.7f);
    }

    @Override
    public final void onViewInited() {
        super.onViewInited();
        this.imageView = contentView.findViewById(R.id.imageView);
        setZ(100.0f);
    }

    /**
     * Needs onViewInited to have run first, because imageView is null until then.
     */
    public void setStartPoint(boolean isStartPoint) {
        if (isStartPoint) {
            imageView.setImageResource(R.drawable.route_step_start_marker);
        } else {
            imageView.setImageResource(R.drawable.route_step_end_marker);
        }
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_route_ends;
    }
}
