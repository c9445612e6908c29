package com.garmetro.map.view;

import android.app.Activity;
import android.view.View;

import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.entity.FeatureEntity;

/**
 * Plans a route to the card's feature.
 */
final class RoutesClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final Activity activity;
    final FeatureEntity entity;

    RoutesClickListener(PoiDetailsLayout poiDetailsLayout, Activity activity, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public final void onClick(View v) {
        RoutesActivity.startActivity(this.activity, null, null, this.entity, true);
    }
}
