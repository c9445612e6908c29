/*
 * Passes a click on a selected brief POI marker's remove button on to the listener stored in the
 * owning overlay manager, and does nothing while no listener is set.
 */
package com.garmetro.map.mapbox.marker;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class BriefPoiRemoveClickListener extends SingleClickListener {
    final BriefPoiSelectedOverlayManager manager;

    BriefPoiRemoveClickListener(BriefPoiSelectedOverlayManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSingleClick(View view) {
        if (this.manager.listener != null) {
            this.manager.listener.onBriefPoiSelectedMarkerRemoveBtnClicked();
        }
    }
}
