/*
 * Shows a strip of surf tab entities with one selected position. selectedIndex holds the choice,
 * viewHolders caches the last holder bound to each position, and replaceData resets both and
 * selects position 0. Clicks and outside calls change the selection through onSelectedItemChanged,
 * which notifies the listener. Before styling a cached holder, it checks that the holder still
 * sits at the requested position, and it toggles the row's selected state as well as the text
 * style.
 */
package com.garmetro.map.adapter;

import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.surf.SurfTabsResultEntity;
import com.garmetro.map.utils.SingleClickListener;

import java.util.Collection;

public class SurfTabsAdapter extends BaseQuickAdapter<SurfTabsResultEntity.SurfTabEntity, SurfTabsAdapter.ViewHolder> {

    private OnSelectedTabChangedListener listener;

    public interface OnSelectedTabChangedListener {
        void onSelectedTabChanged(int index);
    }

    /**
     * Maps a position to the last holder bound there. It is created by replaceData, which must run
     * before any binding.
     */
    private SparseArray<ViewHolder> viewHolders;
    private ViewHolder selectedHolder;
    /**
     * The selected data position, reset to 0 by replaceData.
     */
    int selectedIndex;

    public SurfTabsAdapter() {
        super(R.layout.cell_surf_mode_region_sub_tab);
    }

    private void bindTab(ViewHolder holder, final SurfTabsResultEntity.SurfTabEntity tab) {
        holder.tabText.setText("topic".equals(tab.type) ? "# " + tab.name : tab.name);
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
     * A cached holder may have been recycled for another row. Its layout position minus the header
     * count is its current data position. For example, with one header, a holder cached for tab 2
     * that now sits at layout position 8 shows tab 7, so it is dropped, and tab 2 gets its
     * selected look when convert rebinds it.
     */
    public void onSelectedItemChanged(int which) {
        if (this.selectedHolder != null) {
            applyStyle(this.selectedHolder, false);
        }
        ViewHolder holder = this.viewHolders.get(which);
        if (holder != null && holder.getLayoutPosition() - getHeaderLayoutCount() != which) {
            holder = null;
        }
        // applyStyle ignores null, so the selection still updates and the listener still fires.
        applyStyle(holder, true);
        this.selectedHolder = holder;
        this.selectedIndex = which;
        if (this.listener != null) {
            this.listener.onSelectedTabChanged(this.selectedIndex);
        }
    }

    private static void applyStyle(ViewHolder holder, boolean isSelected) {
        if (holder == null) {
            return;
        }
        // Sets the root view's selected state together with the text style: white, 16 dip and fake
        // bold when selected, dim gray at 14 dip otherwise.
        holder.rootView.setSelected(isSelected);
        if (isSelected) {
            holder.tabText.setTextColor(holder.tabText.getResources().getColor(R.color.white));
            holder.tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            holder.tabText.getPaint().setFakeBoldText(true);
        } else {
            holder.tabText.setTextColor(holder.tabText.getResources().getColor(R.color.dim_gray));
            holder.tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            holder.tabText.getPaint().setFakeBoldText(false);
        }
    }

    public void setEventListener(OnSelectedTabChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void replaceData(Collection<? extends SurfTabsResultEntity.SurfTabEntity> data) {
        this.viewHolders = new SparseArray<>(data.size());
        this.selectedHolder = null;
        this.selectedIndex = 0;
        super.replaceData(data);
        if (!data.isEmpty()) {
            onSelectedItemChanged(this.selectedIndex);
        }
    }

    @Override
    public void convert(ViewHolder helper, SurfTabsResultEntity.SurfTabEntity item) {
        helper.tabText.setText("topic".equals(item.type) ? "# " + item.name : item.name);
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

    public static class ViewHolder extends BaseViewHolder {
        private View rootView;
        private TextView tabText;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            tabText = itemView.findViewById(R.id.tvTab);
        }
    }

}
