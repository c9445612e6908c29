package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;

/**
 * Adds the shown POI to the favourites, or removes it when it is one already.
 */
final class PoiFavoriteClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    PoiFavoriteClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        FeatureEntity feature = this.activity.poiFeature();
        if (FavoriteManager.getInstance().isFavorite(feature)) {
            FavoriteManager.getInstance().remove(feature);
        } else {
            FavoriteManager.getInstance().add(feature);
        }
    }
}
