/*
 * Click listener for the close button; it goes through the activity's back handling, so the
 * favorite hint dialog may appear instead of closing.
 */
package com.garmetro.map.activity;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final PoiPackDetailActivity activity;

    CloseClickListener(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.handleBack();
    }
}
