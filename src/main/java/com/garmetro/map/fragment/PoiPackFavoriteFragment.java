/*
 * Lists the user's favorite poi packs from the favorite record store in RecordManager, with
 * per-item delete buttons and a footer row that clears every record after a confirmation dialog.
 * The record store is the source of truth: each delete or clear changes the store first, then
 * refreshAdapterData hands the adapter a fresh copy and updateClearRecordText relabels the footer
 * to match whether the store is empty. Item taps and scroll-state changes are forwarded to the
 * listener provided by RecordFragment, when one is set. onCreateView wires all listeners and
 * onDestroyView removes them again.
 */
package com.garmetro.map.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.PoiPackAdapter;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.LinkedList;

public class PoiPackFavoriteFragment extends RecordFragment implements PoiPackAdapter.OnDeleteClickListener {

    PoiPackAdapter adapter;

    private ListView listView;

    private View footerView;

    private TextView clearRecordText;

    /**
     * Called by the adapter's delete button; store first, then reload and relabel, so the list and
     * the footer text both reflect the removal.
     */
    @Override
    public void onDeleteClicked(BasicPoiPackEntity entity) {
        RecordManager.poiPackFavoriteRecordManager().remove(entity);
        this.refreshAdapterData();
        this.updateClearRecordText();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.poi_pack_favorite_fragment, container, false);
        this.listView = (ListView) view.findViewById(R.id.poi_pack_list_view);

        // The footer is inflated without a parent and only attached to the list below.
        this.footerView = View.inflate(this.getContext(), R.layout.item_clean, null);
        this.clearRecordText = (TextView) this.footerView.findViewById(R.id.tv_clean);
        // The adapter starts from a new ArrayList built from the store's current records.
        this.adapter = new PoiPackAdapter(loadFavoriteRecords());
        this.listView.setAdapter(this.adapter);
        this.updateClearRecordText();
        this.listView.addFooterView(this.footerView);

        this.adapter.deleteListener = this;
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // With an empty store a footer tap does nothing; the footer then shows the
                // no-record text instead of the clear prompt.
                if (!RecordManager.poiPackFavoriteRecordManager().isEmpty()) {
                    showClearRecordDialog();
                }
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When no listener is registered, taps are dropped; otherwise the item at the
                // tapped position is passed along with this fragment.
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordItemClicked(PoiPackFavoriteFragment.this, adapter.getItem(position));
                }
            }
        });
        // Only scroll-state changes are forwarded; onScroll is left empty.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(PoiPackFavoriteFragment.this);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return view;
    }

    /**
     * Reloads on each resume so records added or removed through the store while the fragment was
     * not in front appear in the list and footer.
     */
    @Override
    public void onResume() {
        this.updateClearRecordText();
        this.refreshAdapterData();
        super.onResume();
    }

    /**
     * Performs the same listener wiring as onCreateView; each setter holds one listener, so
     * calling it again replaces the earlier ones.
     */
    private void bindListeners() {
        this.adapter.deleteListener = this;
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!RecordManager.poiPackFavoriteRecordManager().isEmpty()) {
                    showClearRecordDialog();
                }
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordItemClicked(PoiPackFavoriteFragment.this, adapter.getItem(position));
                }
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(PoiPackFavoriteFragment.this);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Clears every listener set above so the adapter, footer and list no longer refer to this
     * fragment once its view is destroyed.
     */
    private void unbindListeners() {
        this.adapter.deleteListener = null;
        this.footerView.setOnClickListener(null);
        this.listView.setOnItemClickListener(null);
        this.listView.setOnScrollListener(null);
    }

    @Override
    public void onDestroyView() {
        this.unbindListeners();
        super.onDestroyView();
    }

    /**
     * Builds a confirmation dialog from a custom layout; only the positive button clears, and the
     * negative button has no handler, so it just dismisses.
     */
    private void showClearRecordDialog() {
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        TextView tv = (TextView) layout.findViewById(R.id.tv_confirm_clear_record);
        tv.setText(this.getString(R.string.confirm_clear_poi_pack_record));

        AlertDialog dialog = new AlertDialog.Builder(this.getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(layout)
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Same order as onDeleteClicked: empty the store, then reload the list and
                        // relabel the footer.
                        RecordManager.poiPackFavoriteRecordManager().clearAllRecords();
                        refreshAdapterData();
                        updateClearRecordText();
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel), null)
                .create();
        CKUtil.showAlertDialog(dialog);
    }

    /**
     * Copies the store's records into a new ArrayList sized to their count, keeping the store's
     * iteration order.
     */
    private static ArrayList<BasicPoiPackEntity> loadFavoriteRecords() {
        LinkedList<BasicPoiPackEntity> records = RecordManager.poiPackFavoriteRecordManager().getAllRecords();
        ArrayList<BasicPoiPackEntity> resultRecords = new ArrayList<>(records.size());
        for (BasicPoiPackEntity entity : records) {
            resultRecords.add(entity);
        }
        return resultRecords;
    }

    /**
     * Footer label: empty store gives the no-record text, otherwise the clear-record prompt.
     */
    final void updateClearRecordText() {
        if (RecordManager.poiPackFavoriteRecordManager().isEmpty()) {
            this.clearRecordText.setText(this.getString(R.string.no_poi_pack_record));
        } else {
            this.clearRecordText.setText(this.getString(R.string.clear_poi_pack_record));
        }
    }

    final void refreshAdapterData() {
        this.adapter.updateData(loadFavoriteRecords());
    }
}
