/*
 * Lists the route-POI records held by RecordManager.poiForRouteRecordManager() in a sectioned
 * PinnedHeaderListView, with a footer row that either reports no records or clears them all after
 * a confirmation dialog. onCreateView builds the adapter from a fresh grouping of the manager's
 * records, and every change (per-item delete, clear-all, resume) re-reads the manager and pushes a
 * new grouping to the adapter before updating the footer text. Item taps and scroll-state changes
 * are forwarded to the listener obtained from getOnRecordItemClickedListener(). Listeners bound in
 * onCreateView are released in onDestroyView.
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

/**
 * Implements SearchRecordAdapter.DeleteClickListener so the adapter's per-row delete action calls
 * back into deleteClicked.
 */
public class HistoryForRouteFragment extends RecordFragment implements SearchRecordAdapter.DeleteClickListener {

    private View footerView;
    private TextView clearText;
    private PinnedHeaderListView listView;
    /**
     * Created in onCreateView and read by the click listener, so it is only valid between
     * onCreateView and onDestroyView.
     */
    SearchRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_item, container, false);
        listView = view.findViewById(R.id.history_item_listview);
        // Inflated without a parent because addFooterView attaches it to the list below.
        footerView = View.inflate(getActivity(), R.layout.item_clean, null);
        adapter = new SearchRecordAdapter(getGroupedRecords());
        adapter.listener = this;
        listView.setAdapter(adapter);
        // 清空记录
        clearText = footerView.findViewById(R.id.tv_clean);
        listView.addFooterView(footerView);
        // Must run after clearText is looked up from the footer, since it writes that view's text.
        refreshClearText();
        bindListeners();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Clears the callbacks before the view goes away so the list, footer and adapter stop
        // calling into this fragment.
        unbindListeners();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Re-reads the manager so records added or removed while the fragment was not resumed show
        // up in both the footer and the list.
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
                // The list reports a row as a position inside a section, and
                // adapter.getItem(position, section) turns that pair into the tapped entity;
                // without a registered listener the tap is ignored.
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordItemClicked(HistoryForRouteFragment.this, adapter.getItem(position, section));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fires on every scroll-state transition, not on each scrolled pixel, since
                // onScroll below is empty.
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(HistoryForRouteFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the manager is empty the footer shows the "no record" text and a tap does
                // nothing.
                if (!RecordManager.poiForRouteRecordManager().isEmpty()) {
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
        // The positive button clears the manager and then refreshes list and footer; the negative
        // button has no handler and only closes the dialog.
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
        // Removes from the shared manager first, then rebuilds the adapter data from it instead of
        // editing the adapter's lists directly.
        RecordManager.poiForRouteRecordManager().remove(entity);
        refreshData();
        refreshClearText();
    }

    final void refreshClearText() {
        // Chooses the footer text from the manager's current emptiness, so it must be called after
        // any change to the records.
        if (RecordManager.poiForRouteRecordManager().isEmpty()) {
            clearText.setText(getString(R.string.no_history_record));
        } else {
            clearText.setText(getString(R.string.clear_history_record));
        }
    }

    final void refreshData() {
        adapter.updateData(getGroupedRecords());
    }

    private static ArrayList<ArrayList<FeatureEntity>> getGroupedRecords() {
        // Builds a new grouped structure on every call; the adapter receives it through its
        // constructor or updateData.
        LinkedList<FeatureEntity> allRecords = RecordManager.poiForRouteRecordManager().getAllRecords();
        return FeatureEntity.groupEntitiesByCity(allRecords);
    }

    private static void clearAllRecords() {
        RecordManager.poiForRouteRecordManager().clearAllRecords();
    }

}
