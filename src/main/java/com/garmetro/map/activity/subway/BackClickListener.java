package com.garmetro.map.activity.subway;

import android.view.View;

/**
 * CustomWebviewActivity's back icon: closes the page.
 */
class BackClickListener implements View.OnClickListener {
    final CustomWebviewActivity activity;

    BackClickListener(CustomWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
