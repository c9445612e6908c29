/*
 * Negative button of the favorite hint dialog: finishes the detail activity without adding the
 * pack to favorites.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;

final class CloseDirectlyListener implements DialogInterface.OnClickListener {
    final PoiPackDetailActivity activity;

    CloseDirectlyListener(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
