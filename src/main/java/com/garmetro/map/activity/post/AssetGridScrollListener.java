/*
 * Scroll listener for the asset grid: after each scroll step it asks the owning
 * PostSelectAssetActivity to refresh the first-photo date label. Scroll state changes pass
 * straight to the base class.
 */
package com.garmetro.map.activity.post;

import androidx.recyclerview.widget.RecyclerView;

final class AssetGridScrollListener extends RecyclerView.OnScrollListener {
    final PostSelectAssetActivity activity;

    AssetGridScrollListener(PostSelectAssetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Runs on every scroll delta, so the label follows the grid while it moves, not just when
        // scrolling stops.
        this.activity.updateFirstPhotoTime();
    }
}
