package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.activity.routes.RoutesActivity;

/**
 * The route button plans a route to the shown POI.
 */
final class RouteButtonClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    RouteButtonClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        RoutesActivity.startActivity(this.activity, null, null, this.activity.poiFeature(), true);
    }
}
