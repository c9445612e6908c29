/*
 * Supplies one grid cell per area, showing a square flag image, the area name and the number of
 * visible cities in that area. The constructor copies the incoming list, so later changes to the
 * caller's list never reach the grid, and the class has no method to replace the data. Each cell
 * is inflated once and then reused through a view holder kept in the view's tag.
 */
package com.garmetro.map.view.area;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public final class AreaGridAdapter extends BaseAdapter {
    /**
     * Private copy of the constructor argument; positions double as item IDs, so an ID is tied to
     * the current order of this list.
     */
    private List<AreaEntity> areas;

    AreaGridAdapter(List<AreaEntity> areas) {
        this.areas = new ArrayList<>(areas);
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AreaGridViewHolder holder;
        if (null == convertView) {
            // Inflated with a null root, so the inflater applies no layout params from the cell
            // layout's root element.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_area, null);
            holder = new AreaGridViewHolder();
            holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.areaIcon);
            GenericDraweeHierarchy hierarchy = holder.iconView.getHierarchy();
            // The scale type is set only when a cell is created, and recycled cells keep it, so
            // binding does not repeat it.
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            holder.iconView.setHierarchy(hierarchy);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_areaName);
            holder.citiesView = (TextView) convertView.findViewById(R.id.tv_citiesNum);
            convertView.setTag(holder);
        } else {
            holder = (AreaGridViewHolder) convertView.getTag();
        }

        AreaEntity areaEntity = (AreaEntity) getItem(position);
        // The flag key is the area code with "_square" appended (code "ab" becomes "ab_square"),
        // and CKUtil turns that key into the image URL.
        holder.iconView.setImageURI(CKUtil.getAreaFlagUrl(areaEntity.areacode + "_square"));
        holder.nameView.setText(areaEntity.area);
        // Shows a count rather than city names; an area whose visible-city list is empty shows
        // "0".
        holder.citiesView.setText(String.valueOf(areaEntity.getVisibleCities().size()));
        return convertView;
    }

    /**
     * Caches the three child views of a cell so that rebinding a recycled cell skips the
     * findViewById lookups.
     */
    final class AreaGridViewHolder {
        SimpleDraweeView iconView;
        TextView nameView;
        TextView citiesView;
    }
}
