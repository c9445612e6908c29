/*
 * Lists stored search records under pinned section headers, with a footer that offers clearing or
 * reports that there is no history. onCreateView creates the adapter and footer, then attaches the
 * item, scroll and footer listeners. onResume rebuilds from the store, and onDestroyView detaches
 * those listeners. A delete or a confirmed clear first changes the search record store.
 * refreshData and updateEmptyText then each re-read that store, so the list and footer text stay
 * in step with it.
 */
package com.garmetro.map.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.SearchRecordAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;

public final class SearchHistoryFragment extends RecordListFragment implements SearchRecordAdapter.DeleteClickListener {

    private TextView emptyText;

    private PinnedHeaderListView listView;

    /**
     * Package-visible so the item click listener can look up the tapped record by section and
     * position.
     */
    SearchRecordAdapter adapter;

    private View footerView;

    public SearchHistoryFragment() {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // Not attached to the parent here; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.history_item, parent, false);
        listView = (PinnedHeaderListView) view.findViewById(R.id.history_item_listview);
        // The footer holds the toggling text and also acts as the clear button.
        footerView = View.inflate(getActivity(), R.layout.item_clean, null);
        adapter = new SearchRecordAdapter(buildGroupedRecords());
        // Row delete taps return to deleteClicked through this field.
        adapter.listener = this;
        listView.setAdapter(adapter);
        emptyText = (TextView) footerView.findViewById(R.id.tv_clean);
        listView.addFooterView(footerView);
        // Must come after emptyText is found above, or setText would hit a null field.
        updateEmptyText();
        bindListeners();
        return view;
    }

    @Override
    public final void onResume() {
        // The store may have changed while the fragment was hidden, so the footer text and list
        // are both rebuilt.
        updateEmptyText();
        refreshData();
        super.onResume();
    }

    @Override
    public final void onDestroyView() {
        // Removes every listener that refers to this fragment, including the adapter's delete
        // callback, before the view is released.
        unbindListeners();
        super.onDestroyView();
    }

    private void bindListeners() {
        listView.setOnItemClickListener(new SearchItemClickListener(this));
        listView.setOnScrollListener(new SearchScrollListener(this));
        footerView.setOnClickListener(new SearchFooterClickListener(this));
    }

    private void showClearConfirmDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout confirmView = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        final TextView tv_content = (TextView) confirmView.findViewById(R.id.tv_confirm_clear_record);
        tv_content.setText(getString(R.string.confirm_clear_history_record));
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(confirmView)
                .setPositiveButton(getString(R.string.confirm), new SearchClearConfirmListener(this))
                .setNegativeButton(getString(R.string.cancel), null).create();
        CKUtil.showAlertDialog(dialog);
    }

    private static void clearRecords() {
        RecordManager.searchRecordManager().clearAllRecords();
    }

    private void unbindListeners() {
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        adapter.listener = null;
        footerView.setOnClickListener(null);
    }

    @Override
    public final void deleteClicked(FeatureEntity entity) {
        // The store is updated first; the list and footer then re-read it.
        RecordManager.searchRecordManager().remove(entity);
        refreshData();
        updateEmptyText();
    }

    final void updateEmptyText() {
        if (RecordManager.searchRecordManager().isEmpty()) {
            emptyText.setText(getString(R.string.no_history_record));
        } else {
            emptyText.setText(getString(R.string.clear_history_record));
        }
    }

    final void refreshData() {
        adapter.updateData(buildGroupedRecords());
    }

    /**
     * The nested lists feed the adapter, which resolves clicks by section index and row position.
     */
    private static ArrayList<ArrayList<FeatureEntity>> buildGroupedRecords() {
        return FeatureEntity.groupEntitiesByCity(RecordManager.searchRecordManager().getAllRecords());
    }

}
