/*
 * Lists the search records held by RecordManager.searchRecordManager() in a sectioned
 * PinnedHeaderListView, with a footer row that shows either a "no record" message or a clear-all
 * action guarded by a confirmation dialog. The adapter starts from a grouping of the manager's
 * records, and each delete, clear or resume rebuilds that grouping from the manager and refreshes
 * the footer text after it. Row taps and scroll-state changes go to whatever listener
 * getOnRecordItemClickedListener() returns, and are ignored when it is null. Callbacks set in
 * onCreateView are removed in onDestroyView.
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
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.LinkedList;

public class HistoryFragment extends RecordFragment implements SearchRecordAdapter.DeleteClickListener {

    private View footerView;
    private TextView clearText;
    private PinnedHeaderListView listView;
    /**
     * Valid only while the view exists; the item-click listener reads it to map a tapped row back
     * to its entity.
     */
    SearchRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_item, container, false);
        listView = view.findViewById(R.id.history_item_listview);
        // No parent is given here because addFooterView attaches the footer to the list.
        footerView = View.inflate(getActivity(), R.layout.item_clean, null);
        adapter = new SearchRecordAdapter(getGroupedRecords());
        adapter.listener = this;
        listView.setAdapter(adapter);
        // 清空记录
        clearText = footerView.findViewById(R.id.tv_clean);
        listView.addFooterView(footerView);
        // Depends on clearText having been found in the footer just above.
        refreshClearText();
        bindListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches every callback before the view is destroyed so no click or delete reaches a
        // fragment without a view.
        unbindListeners();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Refreshing here picks up changes made to the shared search-record manager while this
        // fragment was not resumed.
        refreshClearText();
        refreshData();
        super.onResume();
    }

    private void bindListeners() {
        listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, int section, long id) {
                if (getOnRecordItemClickedListener() != null) {
                    // The section and in-section position from the pinned-header list together
                    // identify the entity handed to the listener.
                    getOnRecordItemClickedListener().onRecordItemClicked(HistoryFragment.this, adapter.getItem(position, section));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Reports the fragment as scrolled on each scroll-state change; per-frame onScroll
                // events are not used.
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(HistoryFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty manager means the footer is only a message, so the tap opens no dialog.
                if (!RecordManager.searchRecordManager().isEmpty()) {
                    showClearConfirmDialog();
                }
            }
        });
    }

    private void showClearConfirmDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout confirm_clear_record = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        TextView tv_confirm_clear_record = confirm_clear_record.findViewById(R.id.tv_confirm_clear_record);
        tv_confirm_clear_record.setText(getString(R.string.confirm_clear_history_record) );
        // Confirm clears all search records and then updates the list and footer; cancel only
        // closes the dialog.
        CKUtil.showAlertDialog(new AlertDialog.Builder(getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(confirm_clear_record)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearAllRecords();
                        refreshData();
                        refreshClearText();
                    }

                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create());
    }

    private void unbindListeners() {
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        adapter.listener = null;
        footerView.setOnClickListener(null);
    }

    @Override
    public void deleteClicked(FeatureEntity entity) {
        // The manager is updated first and the adapter is then rebuilt from it, keeping the
        // displayed sections in step with the stored records.
        RecordManager.searchRecordManager().remove(entity);
        refreshData();
        refreshClearText();
    }

    final void refreshClearText() {
        // Footer text follows the manager's emptiness: "no record" when empty, the clear action
        // otherwise.
        if (RecordManager.searchRecordManager().isEmpty()) {
            clearText.setText(getString(R.string.no_history_record));
        } else {
            clearText.setText(getString(R.string.clear_history_record));
        }
    }

    final void refreshData() {
        adapter.updateData(getGroupedRecords());
    }

    private static ArrayList<ArrayList<FeatureEntity>> getGroupedRecords() {
        // Each call reads the manager and returns a newly grouped structure for the adapter.
        LinkedList<FeatureEntity> allRecords = RecordManager.searchRecordManager().getAllRecords();
        return FeatureEntity.groupEntitiesByCity(allRecords);
    }

    private static void clearAllRecords() {
        RecordManager.searchRecordManager().clearAllRecords();
    }

}
