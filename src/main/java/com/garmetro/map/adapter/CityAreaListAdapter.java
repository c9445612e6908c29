/*
 * Feeds a pinned-header sectioned list of areas and cities. `sectionNames` gives the order and
 * titles of the sections, and each name keys a row list in `regionsBySection`. Area rows are drawn
 * bold and flush left, while any other region type is drawn as an indented, plain city row. A
 * check icon marks the one row equal to the region passed to `setSelectedRegion`. That setter does
 * not notify the list itself, so the caller must trigger a redraw for the mark to move.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import java.util.HashMap;
import java.util.List;

public final class CityAreaListAdapter extends com.garmetro.map.thirdPart.PinnedHeaderListView.SectionedBaseAdapter {
    /**
     * Every name here must be a key in `regionsBySection`, because `getItemView` and
     * `getCountForSection` look the list up without a null check.
     */
    private List<String> sectionNames;
    private RegionEntity selectedRegion;
    /**
     * Section name to the regions shown under it, in display order.
     */
    private HashMap<String, List<RegionEntity>> regionsBySection;

    @Override
    public final Object getItem(int n, int n2) {
        return null;
    }

    @Override
    public final long getItemId(int n, int n2) {
        return 0;
    }

    @Override
    public final View getItemView(int section, int position, View view, ViewGroup viewGroup) {
        CityAreaViewHolder cityAreaViewHolder;
        if (view == null) {
            cityAreaViewHolder = new CityAreaViewHolder();
            // Inflated with no parent and the application context, since the holder is built once
            // per new view and then reused through the tag.
            view = LayoutInflater.from(CKMapApplication.getContext()).inflate(R.layout.cell_all_city_area, null);
            cityAreaViewHolder.titleView = view.findViewById(R.id.textItem);
            cityAreaViewHolder.checkIcon = view.findViewById(R.id.checkIcon);
            view.setTag(cityAreaViewHolder);
        } else {
            cityAreaViewHolder = (CityAreaViewHolder)view.getTag();
        }
        // The params object is edited in place and then set back. Both branches assign the margin
        // so that a recycled row never keeps the previous row's indent.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cityAreaViewHolder.titleView.getLayoutParams();
        final RegionEntity region = this.regionsBySection.get(this.sectionNames.get(section)).get(position);
        // Only the AREA type value counts as an area; every other type string takes the city
        // branch, which looks the code up as a city.
        if (RegionEntity.Type.AREA.getValue().equals(region.type)) {
            cityAreaViewHolder.titleView.getPaint().setFakeBoldText(true);
            cityAreaViewHolder.titleView.setText(AreasManager.getAreaName(region.code));
            layoutParams.leftMargin = 0;
        }
        else {
            cityAreaViewHolder.titleView.getPaint().setFakeBoldText(false);
            cityAreaViewHolder.titleView.setText(AreasManager.getCityEntity(region.code).city);
            // The 10dp indent nests city rows under their area row, converted to pixels for the
            // current screen density.
            layoutParams.leftMargin = CKUtil.dip2px(10.0f);
        }
        cityAreaViewHolder.titleView.setLayoutParams(layoutParams);
        // With no selected region, every row hides the check icon; otherwise matching uses
        // `RegionEntity.equals`.
        if (this.selectedRegion != null && this.selectedRegion.equals(region)) {
            cityAreaViewHolder.checkIcon.setVisibility(View.VISIBLE);
        }
        else {
            cityAreaViewHolder.checkIcon.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public final View getSectionHeaderView(int section, View view, ViewGroup viewGroup) {
        LinearLayout layout;
        if (view == null) {
            // A header is inflated into the parent with attach false and reused on later calls by
            // casting the recycled view.
            layout = (LinearLayout)((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_all_city_area_header_item, viewGroup, false);
        } else {
            layout = (LinearLayout)view;
        }
        ((TextView)layout.findViewById(R.id.textItem)).setText(this.sectionNames.get(section));
        return layout;
    }

    @Override
    public final int getSectionCount() {
        return this.sectionNames.size();
    }

    @Override
    public final int getCountForSection(int section) {
        // Row count for a section is the size of the mapped list for that section's name.
        return this.regionsBySection.get(this.sectionNames.get(section)).size();
    }

    public CityAreaListAdapter(final List<String> sectionNames, final HashMap<String, List<RegionEntity>> regionsBySection) {
        this.sectionNames = sectionNames;
        this.regionsBySection = regionsBySection;
    }

    public final void setSelectedRegion(final RegionEntity selectedRegion) {
        this.selectedRegion = selectedRegion;
    }

    final class CityAreaViewHolder {
        TextAwesome checkIcon;
        TextView titleView;
    }
}
