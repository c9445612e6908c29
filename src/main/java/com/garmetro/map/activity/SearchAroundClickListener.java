package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

/**
 * Opens the search box to search around the shown POI.
 */
final class SearchAroundClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    SearchAroundClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.activity, SearchboxActivity.class);
        intent.putExtra("reset", true);
        intent.putExtra("from", "near");
        intent.putExtra("featureEntity", this.activity.poiFeature());
        this.activity.startActivity(intent);
    }
}
