package com.garmetro.map.fragment;

import android.view.View;

/**
 * Passes a click of BottomFragment's control to its listener, when one is set.
 */
final class ZoomOutClickListener implements View.OnClickListener {
    final BottomFragment fragment;

    ZoomOutClickListener(BottomFragment bottomFragment) {
        this.fragment = bottomFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.listener != null) {
            this.fragment.listener.zoomOutButtonClicked();
        }
    }
}
