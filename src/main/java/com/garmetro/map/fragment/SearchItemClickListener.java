/*
 * Passes a tapped search history row to the fragment's record-click callback. It sends the
 * fragment and the record the adapter returns for that section and position.
 */
package com.garmetro.map.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;

final class SearchItemClickListener extends PinnedHeaderListView.ItemClickListener {

    final SearchHistoryFragment fragment;

    SearchItemClickListener(SearchHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
        // Taps are ignored when no callback is registered.
        if (fragment.getOnRecordItemClickedListener() == null) return;
        fragment.getOnRecordItemClickedListener().onRecordItemClicked(fragment, fragment.adapter.getItem(section, position));
    }

    /**
     * Section header taps do nothing.
     */
    @Override
    public final void onSectionClick(AdapterView<?> parent, View view, int section, long id) {

    }
}
