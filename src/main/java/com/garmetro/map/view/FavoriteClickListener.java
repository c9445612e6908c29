package com.garmetro.map.view;

import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;

/**
 * Adds the card's feature to the favourites at once; removing one asks first.
 */
final class FavoriteClickListener implements View.OnClickListener {
    final PoiDetailsLayout layout;
    final FeatureEntity entity;

    FavoriteClickListener(PoiDetailsLayout poiDetailsLayout, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.entity = entity;
    }

    @Override
    public final void onClick(View v) {
        if (FavoriteManager.getInstance().isFavorite(this.entity)) {
            this.layout.showCancelFavoriteDialog(this.entity);
        } else {
            FavoriteManager.getInstance().add(this.entity);
            this.layout.favoriteIcon.setText(R.string.fa_star);
            this.layout.favoriteText.setText("取消收藏");
        }
    }
}
