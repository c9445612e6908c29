package com.garmetro.map.activity;

import android.view.View;

/**
 * The touch area of the POI page opens the location-correction dialog.
 */
final class TouchClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    TouchClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.showCorrectionDialog();
    }
}
