/*
 * Shows search history as sections of features, each with a header and rows. updateData swaps in
 * the whole section list and refreshes. Each row shows the feature's title and shows a label only
 * for custom locations. Its delete icon reports the feature through the public listener. Each
 * header is named from the first feature of its section, so every section must hold at least one
 * feature.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.thirdPart.PinnedHeaderListView.SectionedBaseAdapter;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

/**
 * 搜索记录的adapter
 */

public final class SearchRecordAdapter extends SectionedBaseAdapter {

    // vars
    private ArrayList<ArrayList<FeatureEntity>> sections;
    /**
     * Public and may be null; a delete click with no listener set does nothing.
     */
    public DeleteClickListener                  listener;

    // constructor
    public SearchRecordAdapter(ArrayList<ArrayList<FeatureEntity>> sections) {
        this.sections = sections;
    }

    /**
     * Keeps the new list by reference rather than copying it.
     */
    public void updateData(ArrayList<ArrayList<FeatureEntity>> sections) {
        this.sections = sections;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int section, int position) {
        // Out-of-range section or position yields null here, while getItemView and
        // getCountForSection index directly without this guard.
        if (section > sections.size() - 1) {
            return null;
        }
        ArrayList<FeatureEntity> group = sections.get(section);
        if (position > group.size() - 1) {
            return null;
        }
        return group.get(position);
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return sections.get(section).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup mParent) {
        final FeatureEntity row = sections.get(section).get(position);
        SearchRecordHolder holder;
        if (convertView == null) {
            holder = new SearchRecordHolder();
            convertView =
                    LayoutInflater.from(mParent.getContext()).inflate(R.layout.search_record_item,
                            null);
            holder.nameView = (TextView) convertView.findViewById(R.id.poi_name);
            holder.labelView = (TextView) convertView.findViewById(R.id.label);
            holder.deleteView = (TextAwesome) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (SearchRecordHolder) convertView.getTag();
        }
        // Visibility is set on every bind, so a recycled view that showed the label is reset for
        // non-custom rows.
        holder.labelView.setVisibility(row.isCustomLocation() ? View.VISIBLE : View.GONE);
        holder.nameView.setText(row.properties.title);
        // Rebound each time so the click deletes the feature of the current row, not one from a
        // recycled view.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.deleteClicked(row);
                }
            }
        });
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup mParent) {
        LinearLayout layout = null;
        if (convertView == null) {
            LayoutInflater inflator =
                    (LayoutInflater) mParent.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflator.inflate(R.layout.search_record_head, mParent, false);

        } else {
            layout = (LinearLayout) convertView;
        }

        // Takes the first feature as representative of the whole section; an empty section would
        // fail here.
        FeatureEntity row = sections.get(section).get(0);
        String cityName = row.getCityName();
        String areaName = row.getAreaName();
        String headName = cityName;
        // With city "A" and area "B" the header reads "B·A". With only city "A" it reads "A" and
        // with only area "B" it reads "B". With neither it reads "其他".
        if (TextUtils.isEmpty(cityName) && TextUtils.isEmpty(areaName)) {
            headName = "其他";
        } else {
            if (!TextUtils.isEmpty(areaName)) {
                if (TextUtils.isEmpty(cityName)) {
                    headName = areaName;
                } else {
                    headName = areaName + "·" + cityName;
                }
            }
        }
        ((TextView) layout.findViewById(R.id.search_record_head)).setText(headName);

        return layout;
    }

    @Override
    public long getItemId(int section, int position) {
        // Every item reports id 0.
        return 0;
    }

    public interface DeleteClickListener {
        void deleteClicked(FeatureEntity feature);
    }

    static final class SearchRecordHolder {
        TextView nameView;
        TextView labelView;
        TextAwesome deleteView;
    }


}
