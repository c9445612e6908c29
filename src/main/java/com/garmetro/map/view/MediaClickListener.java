package com.garmetro.map.view;

import android.app.Activity;
import android.view.View;

import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.entity.FeatureEntity;

/**
 * Plays the feature's video, or its audio when it has no video.
 */
final class MediaClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final FeatureEntity entity;
    final Activity activity;

    MediaClickListener(PoiDetailsLayout poiDetailsLayout, FeatureEntity entity, Activity activity) {
        this.layout = poiDetailsLayout;
        this.entity = entity;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.entity.hasVideo()) {
            PoiWebActivity.startActivity(this.activity, this.entity, "poi_web_type_video");
        } else if (this.entity.hasAudio()) {
            PoiWebActivity.startActivity(this.activity, this.entity, "poi_web_type_audio");
        }
    }
}
