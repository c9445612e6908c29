/*
 * Lists region search results in a ListView, with the search keyword highlighted in each name. An
 * area row shows the area name for its code. Any other row is looked up as a city and shown as
 * city·area, or with an empty name when the city code is unknown. replaceAll swaps in a new result
 * set together with the keyword to highlight.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;

import java.util.ArrayList;
import java.util.List;

public class CityAreaSearchResultAdapter extends BaseAdapter {
    private String keyword;
    private ArrayList<RegionEntity> regions = new ArrayList();
    private LayoutInflater inflater;

    static final class RegionViewHolder {
        TextView nameView;

        public RegionViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.tvRegionName);
        }
    }

    public CityAreaSearchResultAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.regions.size();
    }

    public Object getItem(int position) {
        return this.regions.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RegionViewHolder holder;
        // Standard view recycling: a row is inflated only when no view is offered, and its holder
        // is kept on the view's tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_city_area_result, null);
            holder = new RegionViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RegionViewHolder) convertView.getTag();
        }
        RegionEntity region = this.regions.get(position);
        String areaName = "";
        // The type string is compared with the AREA enum's value; every other type takes the city
        // lookup path.
        if (RegionEntity.Type.AREA.getValue().equals(region.type)) {
            areaName = AreasManager.getAreaName(region.code);
        } else {
            CityEntity city = AreasManager.getCityEntity(region.code);
            if (city != null) {
                // e.g. city "X" in area "Y" is shown as "X·Y"; an unknown city leaves the name
                // empty, so no highlight is applied.
                areaName = city.city + "·" + AreasManager.getAreaName(city.areacode);
            }
        }
        SpannableStringBuilder sp = new SpannableStringBuilder(areaName);
        // Highlight runs from the first match to match + keyword length.
        if (!TextUtils.isEmpty(areaName) && areaName.contains(this.keyword)) {
            int mainColor = holder.nameView.getContext().getResources().getColor(R.color.moonstone_blue);
            int startIndex = areaName.indexOf(this.keyword);
            int endIndex = this.keyword.length() + startIndex;
            sp.setSpan(new ForegroundColorSpan(mainColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.nameView.setText(sp);
        return convertView;
    }

    /**
     * Clears before adding, so the list holds only this search's results, and stores the keyword
     * that getView highlights.
     */
    public void replaceAll(List<RegionEntity> datas, String keyword) {
        this.regions.clear();
        this.keyword = keyword;
        this.regions.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * The keyword is left as it was; getView reads it only while rows exist.
     */
    public void clearAllData() {
        this.regions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's own list.
     */
    public List<RegionEntity> getData() {
        return new ArrayList(this.regions);
    }
}
