/*
 * Positive button of the favorite hint dialog: stores the basic pack entity as a favorite, with a
 * toast, then finishes the activity.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;

final class FavoriteAndCloseListener implements DialogInterface.OnClickListener {
    final PoiPackDetailActivity activity;

    FavoriteAndCloseListener(PoiPackDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.addFavorite(this.activity.basicEntity);
        this.activity.finish();
    }
}
