package com.garmetro.map.activity;

import android.view.View;

/**
 * Zooms the map in one level.
 */
final class ZoomInClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    ZoomInClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.mapFragment.mapView.getController().zoomIn();
    }
}
