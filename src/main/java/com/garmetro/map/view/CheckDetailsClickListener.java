package com.garmetro.map.view;

import android.app.Activity;
import android.view.View;

import com.garmetro.map.entity.FeatureEntity;

/**
 * Opens the feature's detail web page.
 */
final class CheckDetailsClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final Activity activity;
    final FeatureEntity entity;

    CheckDetailsClickListener(PoiDetailsLayout poiDetailsLayout, Activity activity, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public final void onClick(View v) {
        this.layout.startWebActivity(this.activity, this.entity);
    }
}
