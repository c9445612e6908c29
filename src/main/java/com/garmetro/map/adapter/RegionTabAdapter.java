/*
 * Shows regions as tabs, where each row's item view is itself a RegionTabCellView, and draws one
 * tab as selected. The adapter remembers the selected index and the cell currently drawn selected.
 * refreshSelected can therefore move the highlight between visible cells without rebinding, while
 * convert redraws from selectedIndex whenever a row is bound.
 */
package com.garmetro.map.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.view.surf.RegionTabCellView;

import java.util.List;

public class RegionTabAdapter extends BaseQuickAdapter {

    private int              selectedIndex;
    private RegionTabCellView selectedCell;

    public RegionTabAdapter() {
        super(R.layout.cell_region_tab);
    }

    @Override
    public void convert(BaseViewHolder helper, Object itemData) {
        // createBaseViewHolder is not overridden here, so the helper may be a plain
        // BaseViewHolder; in that case it is wrapped around the same item view.
        ViewHolder holder = helper instanceof ViewHolder ? (ViewHolder) helper : new ViewHolder(helper.itemView);
        RegionEntity entity = (RegionEntity) itemData;
        holder.cellView.setName(entity.getName());
        // The position comes from indexOf, so with duplicate entities only the first one can match
        // the selected index.
        if (getData().indexOf(entity) == selectedIndex) {
            holder.cellView.refreshSelected(true);
            selectedCell = holder.cellView;
        } else {
            holder.cellView.refreshSelected(false);
        }
    }

    private void bindRegion(ViewHolder holder, RegionEntity entity) {
        holder.cellView.setName(entity.getName());
        if (getData().indexOf(entity) == selectedIndex) {
            holder.cellView.refreshSelected(true);
            selectedCell = holder.cellView;
        } else {
            holder.cellView.refreshSelected(false);
        }
    }

    public void setData(List<RegionEntity> data, int selectedPos) {
        selectedIndex = selectedPos;
        getData().clear();
        if (data != null) {
            getData().addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * cellView may be null when the tab is off screen. The index is still stored, so convert marks
     * that tab when its row is bound.
     */
    public void refreshSelected(int index, RegionTabCellView cellView) {
        if (selectedCell != null) {
            selectedCell.refreshSelected(false);
        }
        selectedCell = cellView;
        selectedIndex = index;
        if (cellView != null) {
            cellView.refreshSelected(true);
        }
    }

    public class ViewHolder extends BaseViewHolder {
        private RegionTabCellView cellView;
        public ViewHolder(View itemView) {
            super(itemView);
            cellView = (RegionTabCellView) itemView;
        }
    }
}
