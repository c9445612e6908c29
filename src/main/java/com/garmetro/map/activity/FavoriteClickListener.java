/*
 * Toggles the favorite state of the shown pack when the star button is clicked, then redraws the
 * star with animation.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.network.NearbyPoiApi;

final class FavoriteClickListener implements View.OnClickListener {
    final PoiPackDetailActivity activity;

    FavoriteClickListener(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        if (PoiPackDetailActivity.isFavorite(this.activity.entity.pack_id)) {
            this.activity.removeFavorite();
        } else {
            // Only the adding path reports to the server; removal just drops the local record.
            NearbyPoiApi.favoritePoiPack(this.activity.entity.pack_id);
            this.activity.addFavorite(this.activity.basicEntity);
        }
        // Runs after the toggle, so it draws the new state.
        this.activity.updateFavoriteIcon(this.activity.entity.pack_id, true);
    }
}
