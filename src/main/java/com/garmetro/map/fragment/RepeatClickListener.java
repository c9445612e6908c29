package com.garmetro.map.fragment;

import android.view.View;

/**
 * Passes a click of BottomFragment's control to its listener, when one is set.
 */
final class RepeatClickListener implements View.OnClickListener {
    final BottomFragment fragment;

    RepeatClickListener(BottomFragment bottomFragment) {
        this.fragment = bottomFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.listener != null) {
            this.fragment.listener.repeatButtonClicked();
        }
    }
}
