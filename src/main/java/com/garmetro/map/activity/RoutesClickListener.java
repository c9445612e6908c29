package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.activity.routes.RoutesActivity;

/**
 * The routes action plans a route to the shown POI.
 */
final class RoutesClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    RoutesClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        RoutesActivity.startActivity(this.activity, null, null, this.activity.poiFeature(), true);
    }
}
