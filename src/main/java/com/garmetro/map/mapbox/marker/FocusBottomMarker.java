/*
 * Lower half of the focus marker pair: a base marker drawn from the marker_focus_bottom layout and
 * centred on its point by the 0.5, 0.5 anchor.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.mapbox.mapboxsdk.geometry.LatLng;

public final class FocusBottomMarker extends BaseMarker implements MarkerContentView.SizeChangedListener {

    public FocusBottomMarker(Context context, LatLng position) {
        super(context, position);
        this.setAnchor(0.5f, 0.5f);
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_focus_bottom;
    }
}
