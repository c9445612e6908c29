package com.garmetro.map.view;

import android.content.DialogInterface;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;

/**
 * The confirmed removal of the card's feature from the favourites.
 */
final class ConfirmFavoriteClickListener implements DialogInterface.OnClickListener {
    final PoiDetailsLayout layout;
    final FeatureEntity entity;

    ConfirmFavoriteClickListener(PoiDetailsLayout poiDetailsLayout, FeatureEntity entity) {
        this.layout = poiDetailsLayout;
        this.entity = entity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FavoriteManager.getInstance().remove(this.entity);
        this.layout.favoriteIcon.setText(R.string.fa_star_o);
        this.layout.favoriteText.setText("收藏");
    }
}
