/*
 * Shows suggested regions as name cells, using a layout chosen by the caller. convert resolves
 * each name from the region code through AreasManager. Area-typed regions show the area name; any
 * other type is looked up as a city and shows the city name.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;

public class GuessRegionsAdapter extends BaseQuickAdapter {

    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.tvRegionName);
        }
    }


    /**
     * The layout id comes from the caller, but it has to contain tvRegionName, because the holder
     * looks that view up and convert writes to it.
     */
    public GuessRegionsAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    private static void bindRegion(ViewHolder holder, RegionEntity data) {
        if (RegionEntity.Type.AREA.getValue().equals(data.type)) {
            holder.nameView.setText(AreasManager.getAreaName(data.code));
        } else {
            holder.nameView.setText(AreasManager.getCityEntity(data.code).city);
        }
    }

    @Override
    public void convert(BaseViewHolder holder, Object data) {
        ViewHolder viewHolder = (ViewHolder) holder;
        RegionEntity region = (RegionEntity) data;

        // The type string is compared with the AREA enum's value; every other type is treated as a
        // city code.
        if (RegionEntity.Type.AREA.getValue().equals(region.type)) {
            viewHolder.nameView.setText(AreasManager.getAreaName(region.code));
        } else {
            // The city lookup result is dereferenced directly, so a non-area region's code has to
            // resolve to a city.
            viewHolder.nameView.setText(AreasManager.getCityEntity(region.code).city);
        }
    }
}
