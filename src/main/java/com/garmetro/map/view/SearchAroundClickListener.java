package com.garmetro.map.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garmetro.map.activity.SearchboxActivity;
import com.garmetro.map.entity.FeatureEntity;

/**
 * Opens the search box to search around the card's feature.
 */
final class SearchAroundClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final Activity activity;
    final FeatureEntity entity;

    SearchAroundClickListener(PoiDetailsLayout poiDetailsLayout, Activity activity, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.activity, SearchboxActivity.class);
        intent.putExtra("reset", true);
        intent.putExtra("from", "near");
        intent.putExtra("featureEntity", this.entity);
        this.activity.startActivity(intent);
    }
}
