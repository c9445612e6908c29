package com.garmetro.map.view;

import android.app.Activity;
import android.view.View;

import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.entity.FeatureEntity;

/**
 * For a feature with a video or an audio, the details open on the POI page that also plays it.
 */
final class CheckDetailsMediaClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final Activity activity;
    final FeatureEntity entity;

    CheckDetailsMediaClickListener(PoiDetailsLayout poiDetailsLayout, Activity activity, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public final void onClick(View v) {
        PoiWebActivity.startActivity(this.activity, this.entity, "poi_web_type_detail");
    }
}
