/*
 * Lays out the asset strip in PostPoiBindingActivity as one horizontal row that the user cannot
 * drag; the activity moves it itself through scrollToAsset.
 */
package com.garmetro.map.activity.post;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

final class NonScrollableLinearLayoutManager extends LinearLayoutManager {

    final PostPoiBindingActivity activity;

    NonScrollableLinearLayoutManager(PostPoiBindingActivity activity, Context context, int orientation, boolean reverseLayout) {
        // The orientation and reverseLayout arguments are ignored: the row is always horizontal
        // and never reversed.
        super(context, LinearLayoutManager.HORIZONTAL, false);
        this.activity = activity;
    }
    @Override
    public boolean canScrollHorizontally() {
        // Turns off horizontal drag scrolling; positioning through scrollToPositionWithOffset
        // still works because it goes through layout.
        return false;
    }
}
