/*
 * Backs a pinned-header list in which each section is an `AreaEntity` and its rows are that area's
 * visible cities. `getItem`, `getItemView` and `getCountForSection` each call `getVisibleCities`
 * afresh, so counts and rows agree only while that list is not changed between calls. A check icon
 * marks the city whose code equals the city code in the main map mode status.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.view.TextAwesome;

import java.util.List;

public final class CityListAdapter extends com.garmetro.map.thirdPart.PinnedHeaderListView.SectionedBaseAdapter {
    private List<AreaEntity> areas;

    @Override
    public final Object getItem(int section, int position) {
        // Returns the `CityEntity` at this position among the area's visible cities, not among all
        // its cities.
        return this.areas.get(section).getVisibleCities().get(position);
    }

    @Override
    public final long getItemId(int n, int n2) {
        return 0;
    }

    @Override
    public final View getItemView(int section, int position, View view, ViewGroup viewGroup) {
        CityViewHolder cityViewHolder;
        if (view == null) {
            cityViewHolder = new CityViewHolder();
            // Inflated without a parent from the application context; the holder keeps the title
            // and icon so recycled rows skip `findViewById`.
            view = LayoutInflater.from(CKMapApplication.getContext()).inflate(R.layout.city_list_item, null);
            cityViewHolder.titleView = view.findViewById(R.id.textItem);
            cityViewHolder.checkIcon = view.findViewById(R.id.checkIcon);
            view.setTag(cityViewHolder);
        } else {
            cityViewHolder = (CityViewHolder)view.getTag();
        }
        final CityEntity cityEntity = this.areas.get(section).getVisibleCities().get(position);
        cityViewHolder.titleView.setText(cityEntity.getFullName());
        // The check appears only after a city has ever been selected. Before that, no row is
        // marked even if the map status already holds a city code.
        if (MainMapStatusManager.hasEverSelectedCity() && cityEntity.citycode.equals(MainMapStatusManager.getMapModeStatus().getCityCode())) {
            cityViewHolder.checkIcon.setVisibility(View.VISIBLE);
        }
        else {
            cityViewHolder.checkIcon.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public final View getSectionHeaderView(int section, View view, ViewGroup viewGroup) {
        LinearLayout layout;
        if (view == null) {
            layout = (LinearLayout)((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.countries_header_item, viewGroup, false);
        } else {
            layout = (LinearLayout)view;
        }
        ((TextView)layout.findViewById(R.id.textItem)).setText(this.areas.get(section).area);
        return layout;
    }

    @Override
    public final int getSectionCount() {
        return this.areas.size();
    }

    @Override
    public final int getCountForSection(int section) {
        // Counts visible cities only, matching the index range used by `getItem` and
        // `getItemView`.
        return this.areas.get(section).getVisibleCities().size();
    }

    public CityListAdapter(final List<AreaEntity> areas) {
        this.areas = areas;
    }

    final class CityViewHolder {
        TextAwesome checkIcon;
        TextView titleView;
    }
}
