/*
 * Shows a list of text tabs and keeps one position marked as selected. The choice lives in
 * selectedIndex, while viewHolders maps each data position to the last holder bound for it, so a
 * selection change can restyle the old and new rows directly without rebinding. replaceData must
 * run before any binding because it creates that map. It also resets the selection to 0 and
 * selects the first tab. Clicks, selectPreItem, selectNextItem and replaceData all go through
 * onSelectedItemChanged, which notifies the registered listener.
 */
package com.garmetro.map.adapter;

import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;

import java.util.Collection;

public class SearchTypeTabAdapter extends BaseQuickAdapter<String, SearchTypeTabAdapter.ViewHolder> {

    /**
     * Receives the new index after every selection change, including the initial one made by
     * replaceData. It may be null.
     */
    private OnSelectedTabChangedListener listener;

    public interface OnSelectedTabChangedListener {
        void onSelectedTabChanged(int index);
    }

    /**
     * Maps a data position to the holder most recently bound there. replaceData recreates it
     * empty, and it is null before the first call.
     */
    private SparseArray<ViewHolder> viewHolders;
    private ViewHolder selectedHolder;
    /**
     * Position of the selected tab in getData(). It is 0 after replaceData and is not
     * range-checked when set through onSelectedItemChanged.
     */
    int selectedIndex;


    public SearchTypeTabAdapter() {
        super(R.layout.cell_search_type_tab);
    }

    private void bindTab(ViewHolder holder, final String tab) {
        holder.tabText.setText(tab);
        final int index = getData().indexOf(tab);
        if (index == this.selectedIndex) {
            this.selectedHolder = holder;
        }
        applyStyle(holder, index == this.selectedIndex);

        holder.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (index != selectedIndex) {
                    onSelectedItemChanged(index);
                }
            }
        });
        this.viewHolders.put(index, holder);
    }

    /**
     * Unstyles the previously selected holder, then styles the holder cached for which. The cache
     * may have no entry, for example right after replaceData or for a row not yet bound.
     * applyStyle then ignores the null, and convert applies the selected look when that row binds,
     * because its index will equal selectedIndex.
     */
    public void onSelectedItemChanged(int which) {
        if (this.selectedHolder != null) {
            applyStyle(this.selectedHolder, false);
        }
        ViewHolder holder = this.viewHolders.get(which);
        applyStyle(holder, true);
        this.selectedHolder = holder;
        this.selectedIndex = which;
        if (this.listener != null) {
            this.listener.onSelectedTabChanged(this.selectedIndex);
        }
    }

    /**
     * Moves the selection one tab to the left. It does nothing at position 0 or below.
     */
    public void selectPreItem() {
        if (this.selectedIndex <= 0) {
            return;
        }
        onSelectedItemChanged(this.selectedIndex - 1);
    }

    /**
     * Moves the selection one tab to the right unless it is already on the last tab; with 5 tabs,
     * nothing happens when selectedIndex is 4. On an empty list size() - 1 is -1, so any
     * non-negative index returns early.
     */
    public void selectNextItem() {
        if (this.selectedIndex >= getData().size() - 1) {
            return;
        }
        onSelectedItemChanged(this.selectedIndex + 1);
    }

    /**
     * Null holders are skipped so callers can pass a position that is not bound. Selected tabs use
     * taupe at 20 dip with fake bold and show the tips view. Unselected tabs use dim gray at 16
     * dip and hide it.
     */
    private static void applyStyle(ViewHolder holder, boolean isSelected) {
        if (holder == null) {
            return;
        }
        if (isSelected) {
            holder.tabText.setTextColor(holder.tabText.getResources().getColor(R.color.taupe));
            holder.tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            holder.tabText.getPaint().setFakeBoldText(true);
            holder.selectedTips.setVisibility(View.VISIBLE);
        } else {
            holder.tabText.setTextColor(holder.tabText.getResources().getColor(R.color.dim_gray));
            holder.tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            holder.tabText.getPaint().setFakeBoldText(false);
            holder.selectedTips.setVisibility(View.GONE);
        }
    }

    public void setEventListener(OnSelectedTabChangedListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty() {
        return this.getData().isEmpty();
    }

    /**
     * Clears the holder cache and the selection before handing the data to the superclass. For
     * non-empty data it then selects position 0, which notifies the listener. The new map is still
     * empty at that moment, so no holder is styled yet.
     */
    @Override
    public void replaceData(Collection<? extends String> data) {
        this.viewHolders = new SparseArray<>(data.size());
        this.selectedHolder = null;
        this.selectedIndex = 0;
        super.replaceData(data);
        if (!data.isEmpty()) {
            onSelectedItemChanged(this.selectedIndex);
        }
    }

    @Override
    public void convert(ViewHolder helper, String item) {
        helper.tabText.setText(item);
        final int index = getData().indexOf(item);
        if (index == this.selectedIndex) {
            this.selectedHolder = helper;
        }
        applyStyle(helper, index == this.selectedIndex);

        helper.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (index != selectedIndex) {
                    onSelectedItemChanged(index);
                }
            }
        });
        this.viewHolders.put(index, helper);
    }

    /**
     * Looks up the tab root, the label and the selected-tips view once for each inflated cell.
     */
    public static class ViewHolder extends BaseViewHolder {
        private View rootView;
        private TextView tabText;
        private View selectedTips;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            tabText = itemView.findViewById(R.id.tvTab);
            selectedTips = itemView.findViewById(R.id.ivSelectedTips);
        }
    }

}
