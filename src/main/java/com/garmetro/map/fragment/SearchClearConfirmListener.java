/*
 * Confirm-button handler for the clear dialog: it wipes the search record store, then has the
 * owning search history fragment reload its list and footer text.
 */
package com.garmetro.map.fragment;

import android.content.DialogInterface;

import com.garmetro.map.manager.data.RecordManager;

final class SearchClearConfirmListener implements DialogInterface.OnClickListener {

    final SearchHistoryFragment fragment;

    SearchClearConfirmListener(SearchHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        // The fragment's list and footer both read this store, so they reflect the wipe.
        RecordManager.searchRecordManager().clearAllRecords();
        fragment.refreshData();
        fragment.updateEmptyText();
    }
}
