/*
 * Lists region search results, showing each area or city name with the first match of the search
 * keyword coloured. Each row has a button that adds the region to, or removes it from, the
 * selection kept by RegionManager. A click only calls RegionManager; rows are redrawn when the
 * adapter receives the selected_regions_changed event it registers for in its constructor.
 * replaceAll supplies both the rows and the keyword used for highlighting, and clear must be
 * called to drop the observer registration.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.Spannable;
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
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

public class RegionSearchResultAdapter extends BaseAdapter implements EventObserver {
    private LayoutInflater       inflater;
    private ArrayList<RegionEntity> regions = new ArrayList<>();
    /**
     * Search text to highlight. It is set only by replaceAll, and getView relies on that call
     * having run before rows are drawn.
     */
    private String keyword;

    public RegionSearchResultAdapter(Context context) {
        EventPublisher.addObserver(this, "selected_regions_changed");
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RegionResultHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_region_result_result, null);
            holder = new RegionResultHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RegionResultHolder) convertView.getTag();
        }
        final RegionEntity entity = regions.get(position);
        String regionName = "";
        // Areas are named directly from their code. Anything else is treated as a city code and
        // shown as city·area, so city X in area Y gives X·Y. An unknown city leaves the name
        // empty, and the highlight is skipped.
        if (RegionEntity.Type.AREA.getValue().equals(entity.type)) {
            regionName = AreasManager.getAreaName(entity.code);
        } else {
            CityEntity city = AreasManager.getCityEntity(entity.code);
            if (city != null) {
                String areaName = AreasManager.getAreaName(city.areacode);
                regionName = city.city + "·" + areaName;
            }
        }

        Spannable spannableText = new SpannableStringBuilder(regionName);
        if (!TextUtils.isEmpty(regionName) && regionName.contains(keyword)) {
            int color = holder.nameView.getContext().getResources().getColor(R.color.moonstone_blue);
            // Only the first occurrence is coloured. For the name Shanghai and keyword hai, start
            // is 5 and end is 8, and the exclusive span covers characters 5 to 7.
            int startPos = regionName.indexOf(keyword);
            int endPos = startPos + keyword.length();
            spannableText.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.nameView.setText(spannableText);
        // Selection is tested by list membership, so it depends on how RegionEntity defines
        // equality.
        if (RegionManager.getInstance().getSelectedRegionList(false).contains(entity)) {
            holder.addTag.setVisibility(View.VISIBLE);
            holder.addOrDeleteText.setText(R.string.fa_custom_minus_thin);
            holder.addOrDeleteText.setBackgroundResource(R.drawable.user_has_new_coral_pink_bg_shape);
            // The listener is set again on every bind, because a recycled row would otherwise keep
            // the action for the entity it showed before.
            holder.addOrDeleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegionManager.getInstance().removeSelectedRegion(entity);
                }
            });
        } else {
            holder.addTag.setVisibility(View.GONE);
            holder.addOrDeleteText.setText(R.string.fa_custom_plus_thin);
            holder.addOrDeleteText.setBackgroundResource(R.drawable.circle_moonstone_blue_bg);
            holder.addOrDeleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegionManager.getInstance().addSelectedRegion(entity);
                }
            });
        }
        return convertView;
    }

    /**
     * Clears before adding, so the rows always match only the latest search.
     */
    public void replaceAll(List<RegionEntity> entities, String keyword) {
        regions.clear();
        this.keyword = keyword;
        regions.addAll(entities);
        notifyDataSetChanged();
    }

    public void clearAllData() {
        regions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers can change it without affecting the rows.
     */
    public List<RegionEntity> getData() {
        return new ArrayList<>(regions);
    }

    @Override
    public void onObserverEvent(String event, Object obj) {
        if ("selected_regions_changed".equals(event)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unregisters from every event but leaves the rows in place. Call it when the list is
     * discarded so the publisher stops calling this adapter.
     */
    public void clear() {
        EventPublisher.removeObserver(this);
    }

    static final class RegionResultHolder {
        TextView  nameView;
        View      addOrDeleteContainer;
        TextAwesome addOrDeleteText;
        TextView  addTag;

        public RegionResultHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tvRegionName);
            addOrDeleteContainer = view.findViewById(R.id.addOrDeleteContainer);
            addOrDeleteText = (TextAwesome) view.findViewById(R.id.addOrDeleteText);
            addTag = (TextView) view.findViewById(R.id.tvAddTag);
        }
    }
}
