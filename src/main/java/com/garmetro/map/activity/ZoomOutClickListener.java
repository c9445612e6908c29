package com.garmetro.map.activity;

import android.view.View;

/**
 * Zooms the map out one level.
 */
final class ZoomOutClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    ZoomOutClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.mapFragment.mapView.getController().zoomOut();
    }
}
