/*
 * Shows the saved favorites as a pinned-header list, grouped by city, with a footer that both
 * labels the empty state and offers clear-all. Every read goes through FavoriteManager, and the
 * adapter is rebuilt from it after each change. Row taps and scroll changes are forwarded to the
 * host's record listener. Per-row deletes come back from the adapter through deleteClicked.
 */
package com.garmetro.map.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.SearchRecordAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;

public final class FavoriteRecordFragment extends RecordListFragment implements SearchRecordAdapter.DeleteClickListener {

    /**
     * This fragment sets itself as the adapter's listener so per-row delete taps reach
     * deleteClicked; onDestroyView clears that reference.
     */
    SearchRecordAdapter adapter;
    private TextView emptyTextView;
    private PinnedHeaderListView listView;
    private View footerView;

    public FavoriteRecordFragment() {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_item, container, false);
        this.listView = (PinnedHeaderListView) view.findViewById(R.id.history_item_listview);
        this.footerView = View.inflate(getActivity(), R.layout.item_clean, null);
        // The adapter is built from getGroupedFavorites: one inner list per section, with section
        // and position indexing into those lists.
        this.adapter = new SearchRecordAdapter(getGroupedFavorites());
        this.adapter.listener = this;
        this.listView.setAdapter(this.adapter);
        // The label lives in the footer view, and it must be found before updateEmptyView runs,
        // because that method writes to it.
        this.emptyTextView = (TextView) this.footerView.findViewById(R.id.tv_clean);
        updateEmptyView();
        this.listView.addFooterView(this.footerView);
        this.listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                // If the host has not set a record listener, taps are ignored. Otherwise
                // getItem(section, position) resolves the tapped favorite from the grouped data.
                if (getOnRecordItemClickedListener() == null) return;
                getOnRecordItemClickedListener().onRecordItemClicked(FavoriteRecordFragment.this, adapter.getItem(section, position));
            }

            @Override
            public final void onSectionClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll-state change notifies the host, including a change back to idle,
                // because scrollState is never checked.
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(FavoriteRecordFragment.this);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens only when there is something to delete; tapping the
                // footer with no favorites does nothing.
                if (!FavoriteManager.getInstance().isEmpty()) showClearConfirmDialog();
            }
        });
        return view;
    }

    @Override
    public final void onResume() {
        // Re-reads FavoriteManager on every resume, so favorites added or removed while this
        // fragment was not showing appear before super.onResume runs.
        updateEmptyView();
        refreshAdapter();
        super.onResume();
    }

    @Override
    public final void onDestroyView() {
        // Detaches the list, scroll, footer and adapter callbacks so those views and the adapter
        // no longer call back into this fragment after its view is gone.
        this.listView.setOnItemClickListener(null);
        this.listView.setOnScrollListener(null);
        this.footerView.setOnClickListener(null);
        this.adapter.listener = null;
        super.onDestroyView();
    }

    private void bindListeners() {
        this.listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                if (getOnRecordItemClickedListener() == null) return;
                getOnRecordItemClickedListener().onRecordItemClicked(FavoriteRecordFragment.this, adapter.getItem(section, position));
            }

            @Override
            public final void onSectionClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(FavoriteRecordFragment.this);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FavoriteManager.getInstance().isEmpty()) showClearConfirmDialog();
            }
        });
    }

    /**
     * Wraps the confirm_clear_record layout in an alert dialog. Only the positive button deletes;
     * the negative button has no listener and just dismisses.
     */
    private void showClearConfirmDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout deleteAll = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        TextView recordCount = (TextView) deleteAll.findViewById(R.id.tv_confirm_clear_record);
        recordCount.setText(getString(R.string.confirm_clear_favorite_record));
        AlertDialog confirmDeleteDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(deleteAll)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Removes the favorites one at a time through deleteClicked, which
                        // refreshes the adapter and label after each removal. For example,
                        // clearing 3 favorites refreshes 3 times, then once more below.
                        for (ArrayList<FeatureEntity> features : getGroupedFavorites()) {
                            for (FeatureEntity favorite : features) {
                                deleteClicked(favorite);
                            }
                        }
                        refreshAdapter();
                        updateEmptyView();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).create();
        CKUtil.showAlertDialog(confirmDeleteDialog);
    }

    private void unbindListeners() {
        this.listView.setOnItemClickListener(null);
        this.listView.setOnScrollListener(null);
        this.footerView.setOnClickListener(null);
        this.adapter.listener = null;
    }

    @Override
    public final void deleteClicked(FeatureEntity feature) {
        FavoriteManager.getInstance().remove(feature);
        refreshAdapter();
        updateEmptyView();
    }

    final void updateEmptyView() {
        // The footer reads as the no-favorites message when the manager holds nothing, and as the
        // clear-all prompt otherwise.
        if (FavoriteManager.getInstance().isEmpty()) {
            this.emptyTextView.setText(getString(R.string.no_favorite_record));
        } else {
            this.emptyTextView.setText(getString(R.string.clear_favorite_record));
        }
    }

    final void refreshAdapter() {
        this.adapter.updateData(getGroupedFavorites());
    }

    /**
     * Rebuilt from FavoriteManager on each call, so the result reflects the manager's current
     * favorites grouped by city.
     */
    static ArrayList<ArrayList<FeatureEntity>> getGroupedFavorites() {
        return FeatureEntity.groupEntitiesByCity(FavoriteManager.getInstance().getAllFavoritePoi());
    }
}
