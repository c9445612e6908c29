/*
 * Waits for the tag container's first layout, when its width is known, then fills in the tags and
 * scrolls the page to the top.
 */
package com.garmetro.map.activity;

import android.view.ViewTreeObserver;

final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PoiPackDetailActivity activity;

    GlobalLayoutListener(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void onGlobalLayout() {
        // Removed first, because adding tags causes another layout pass that would otherwise add
        // them again.
        this.activity.tagContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.activity.addTagViews();
        this.activity.scrollView.smoothScrollTo(0, 0);
    }
}
