/*
 * Shows the user's favorite places, grouped by city, in a list with pinned section headers and a
 * footer that doubles as a clear-all button. Data is re-read from FavoriteManager through
 * getGroupedFavorites on every refresh. Each removal, whether a single delete via the adapter
 * callback or clear-all from a confirmation dialog, goes through deleteClicked, which removes the
 * entry and then refreshes both the list and the footer text. Item taps and scroll-state changes
 * are forwarded to the record listener inherited from RecordFragment when one is set.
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

public class FavoriteFragment extends RecordFragment implements SearchRecordAdapter.DeleteClickListener {

    private PinnedHeaderListView listView;
    private View footerView;
    private TextView clearText;

    SearchRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.history_item, container, false);
        listView = (PinnedHeaderListView) root.findViewById(R.id.history_item_listview);

        // The footer is inflated without a parent. clearText must be assigned from it before
        // updateClearText runs, because that method writes into this view.
        footerView = View.inflate(getActivity(), R.layout.item_clean, null);
        adapter = new SearchRecordAdapter(getGroupedFavorites());
        // Registers this fragment as the adapter's DeleteClickListener, whose deleteClicked
        // removes the entry and refreshes the list.
        adapter.listener = this;
        listView.setAdapter(adapter);

        clearText = (TextView) footerView.findViewById(R.id.tv_clean);
        updateClearText();
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int sectionPos, int itemPos, long id) {
                if (getOnRecordItemClickedListener() != null) {
                    // The tapped row is looked up by section and item index in the adapter's
                    // current grouped data.
                    getOnRecordItemClickedListener().onRecordItemClicked(FavoriteFragment.this, adapter.getItem(sectionPos, itemPos));
                }
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int sectionPos, long id) {

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (getOnRecordItemClickedListener() != null) {
                    // Fires on every scroll-state change, not on each scroll offset, so the host
                    // is told once per start, fling or stop.
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(FavoriteFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no favorites the footer only shows the empty-state text, so tapping it does
                // nothing.
                if (!FavoriteManager.getInstance().isEmpty()) {
                    showClearDialog();
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        // Re-reads favorites on each resume so that changes made while the fragment was hidden
        // show up in the list and footer.
        updateClearText();
        refreshData();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Clears every callback into this fragment, including the adapter's listener, once
        // its view is gone.
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        footerView.setOnClickListener(null);
        adapter.listener = null;
        super.onDestroyView();
    }

    /**
     * Installs the same item, scroll and footer listeners that onCreateView sets.
     */
    private void bindListeners() {

        listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int sectionPos, int itemPos, long id) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordItemClicked(FavoriteFragment.this, adapter.getItem(sectionPos, itemPos));
                }
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int sectionPos, long id) {

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (getOnRecordItemClickedListener() != null) {
                    getOnRecordItemClickedListener().onRecordFragmentScrolled(FavoriteFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FavoriteManager.getInstance().isEmpty()) {
                    showClearDialog();
                }
            }
        });
    }

    private void showClearDialog() {

        // The dialog body is a custom layout whose title text is replaced with the clear-favorites
        // prompt.
        LayoutInflater inflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        TextView titleText = (TextView) layout.findViewById(R.id.tv_confirm_clear_record);
        titleText.setText(getString(R.string.confirm_clear_favorite_record));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Each favorite is removed through deleteClicked, which refreshes the list and
                // footer after every single removal. The refresh below runs once more after the
                // loop finishes.
                for (ArrayList<FeatureEntity> features : getGroupedFavorites()) {
                    for (FeatureEntity poiEntity : features) {
                        deleteClicked(poiEntity);
                    }
                }
                refreshData();
                updateClearText();
            }
        });
        // Cancel has a null listener, so it only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        CKUtil.showAlertDialog(builder.create());
    }

    /**
     * Clears the same four callbacks that onDestroyView clears.
     */
    private void unbindListeners() {
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        footerView.setOnClickListener(null);
        adapter.listener = null;
    }

    @Override
    public void deleteClicked(FeatureEntity entity) {
        // Removal is followed by refreshes of the adapter and the footer text, so the footer
        // switches to the empty-state text once the last favorite is gone.
        FavoriteManager.getInstance().remove(entity);
        refreshData();
        updateClearText();
    }

    final void updateClearText() {
        if (FavoriteManager.getInstance().isEmpty()) {
            clearText.setText(getString(R.string.no_favorite_record));
        } else {
            clearText.setText(getString(R.string.clear_favorite_record));
        }
    }

    final void refreshData() {
        // Replaces the adapter's data with a fresh grouping of all favorites rather than patching
        // the changed rows.
        adapter.updateData(getGroupedFavorites());
    }

    /**
     * Groups every stored favorite by city. Each inner list becomes one section of the
     * pinned-header list.
     */
    static ArrayList<ArrayList<FeatureEntity>> getGroupedFavorites() {
        return FeatureEntity.groupEntitiesByCity(FavoriteManager.getInstance().getAllFavoritePoi());
    }

}
