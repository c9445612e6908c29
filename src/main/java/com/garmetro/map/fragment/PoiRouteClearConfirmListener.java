/*
 * Confirm-button handler for the clear dialog: it empties the route POI record store, then has the
 * owning history fragment reload its list and footer text.
 */
package com.garmetro.map.fragment;

import android.content.DialogInterface;

import com.garmetro.map.manager.data.RecordManager;

final class PoiRouteClearConfirmListener implements DialogInterface.OnClickListener {

    final PoiRouteHistoryFragment fragment;

    PoiRouteClearConfirmListener(PoiRouteHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        // Clears the same store that the fragment's list and footer text both read from.
        RecordManager.poiForRouteRecordManager().clearAllRecords();
        fragment.refreshData();
        fragment.updateEmptyText();
    }
}
