/*
 * Each time the list's scroll state changes, tells the fragment's record-click callback and passes
 * the fragment. Per-frame scroll positions are ignored.
 */
package com.garmetro.map.fragment;

import android.widget.AbsListView;

final class SearchScrollListener implements AbsListView.OnScrollListener {

    final SearchHistoryFragment fragment;

    SearchScrollListener(SearchHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int state) {
        // Skip when no callback is registered.
        if (fragment.getOnRecordItemClickedListener() == null) return;
        fragment.getOnRecordItemClickedListener().onRecordFragmentScrolled(fragment);
    }

    /**
     * Left empty; only state changes are reported.
     */
    @Override
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
