/*
 * Lists areas and cities in pinned sections where the user adds or removes regions from the
 * selection held by `RegionManager`. A row shows a minus button and an "added" tag when its region
 * is in the selected list, and a plus button otherwise; tapping calls `RegionManager` to remove or
 * add that region. The adapter itself never changes what is shown after a tap. Rows are rebuilt
 * only when a "selected_regions_changed" event reaches `onObserverEvent`, which refreshes the
 * whole list. Registration happens in the constructor and is removed only by `clear()`.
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
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.TextAwesome;

import java.util.HashMap;
import java.util.List;

public final class RegionListAdapter extends com.garmetro.map.thirdPart.PinnedHeaderListView.SectionedBaseAdapter implements
        EventObserver {
    private List<String> sectionNames;
    private HashMap<String, List<RegionEntity>> regionsBySection;

    public RegionListAdapter(final List<String> sectionNames, final HashMap<String, List<RegionEntity>> regionsBySection) {
        // Registers before the fields are set, so an event delivered during construction would
        // refresh with null section data.
        EventPublisher.addObserver(this, "selected_regions_changed");
        this.sectionNames = sectionNames;
        this.regionsBySection = regionsBySection;
    }

    public final void clear() {
        // Must be called by the owner to stop receiving selection events.
        EventPublisher.removeObserver(this);
    }

    @Override
    public final Object getItem(int n, int n2) {
        return null;
    }

    @Override
    public final long getItemId(int n, int n2) {
        return 0L;
    }

    @Override
    public final View getItemView(int section, final int position, final View view, final ViewGroup viewGroup) {
        RegionViewHolder regionViewHolder;
        // `itemView` is separate from the parameter because the parameter is final and a fresh
        // view may need to be inflated.
        View itemView;
        if (view == null) {
            regionViewHolder = new RegionViewHolder();
            itemView = LayoutInflater.from(CKMapApplication.getContext()).inflate(R.layout.cell_all_region, null);
            regionViewHolder.nameView = itemView.findViewById(R.id.textItem);
            regionViewHolder.containerView = itemView.findViewById(R.id.addOrDeleteContainer);
            regionViewHolder.actionIcon = itemView.findViewById(R.id.addOrDeleteText);
            regionViewHolder.addTagView = itemView.findViewById(R.id.tvAddTag);
            itemView.setTag(regionViewHolder);
        }
        else {
            regionViewHolder = (RegionViewHolder)view.getTag();
            itemView = view;
        }
        final List<RegionEntity> list = this.regionsBySection.get(this.sectionNames.get(section));
        // A section name with no mapped list returns the view unbound, so a recycled row keeps
        // whatever it last showed.
        if (list == null) {
            return itemView;
        }
        final RegionEntity regionEntity = list.get(position);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)regionViewHolder.nameView.getLayoutParams();
        // Area rows are bold and flush left; every other type is treated as a city, indented 10dp
        // and unbolded. Both branches set the margin so recycled rows reset.
        if (RegionEntity.Type.AREA.getValue().equals(regionEntity.type)) {
            regionViewHolder.nameView.getPaint().setFakeBoldText(true);
            regionViewHolder.nameView.setText(AreasManager.getAreaName(regionEntity.code));
            layoutParams.leftMargin = 0;
        }
        else {
            final CityEntity cityEntity = AreasManager.getCityEntity(regionEntity.code);
            regionViewHolder.nameView.getPaint().setFakeBoldText(false);
            String city;
            // A code with no city entity shows an empty name instead of failing.
            if (cityEntity == null) {
                city = "";
            }
            else {
                city = cityEntity.city;
            }
            regionViewHolder.nameView.setText(city);
            layoutParams.leftMargin = CKUtil.dip2px(10.0f);
        }
        regionViewHolder.nameView.setLayoutParams(layoutParams);
        // Membership uses `contains`, so it relies on `RegionEntity.equals`; the meaning of the
        // `false` argument is decided inside `RegionManager`.
        if (RegionManager.getInstance().getSelectedRegionList(false).contains(regionEntity)) {
            regionViewHolder.addTagView.setVisibility(View.VISIBLE);
            regionViewHolder.actionIcon.setText(R.string.fa_custom_minus_thin);
            regionViewHolder.actionIcon.setBackgroundResource(R.drawable.user_has_new_coral_pink_bg_shape);
            // A new listener is set on every bind and captures this row's region, so a recycled
            // container always acts on the region it currently shows.
            regionViewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    RegionManager.getInstance().removeSelectedRegion(regionEntity);
                }
            });
        }
        else {
            regionViewHolder.addTagView.setVisibility(View.GONE);
            regionViewHolder.actionIcon.setText(R.string.fa_custom_plus_thin);
            regionViewHolder.actionIcon.setBackgroundResource(R.drawable.circle_moonstone_blue_bg);
            // Same capture as the remove branch: the tap adds exactly the region bound to this
            // row.
            regionViewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    RegionManager.getInstance().addSelectedRegion(regionEntity);
                }
            });
        }
        return itemView;
    }

    @Override
    public final View getSectionHeaderView(int section, View view, ViewGroup viewGroup) {
        LinearLayout layout;
        if (view == null) {
            layout = (LinearLayout)((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_all_region_header_item, viewGroup, false);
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
        // Unlike `getItemView`, this has no null check, so every section name must map to a list.
        return this.regionsBySection.get(this.sectionNames.get(section)).size();
    }

    @Override
    public final void onObserverEvent(final String eventName, final Object o) {
        // Any other event name is ignored.
        if ("selected_regions_changed".equals(eventName)) {
            this.notifyDataSetChanged();
        }
    }

    final class RegionViewHolder {
        TextView addTagView;
        View containerView;
        TextAwesome actionIcon;
        TextView nameView;
    }
}
