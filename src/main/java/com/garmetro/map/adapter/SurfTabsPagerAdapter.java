/*
 * Pages tab content for the selected region, inflating one cell view per visible page. replaceData
 * stores the keyword and replaces the tab list, treating a null region or result as no tabs. Each
 * new page's cell is given the listener and the current keyword. Live cells are tracked by
 * position so callers can reach them through getCellView.
 */
package com.garmetro.map.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.garmetro.map.R;
import com.garmetro.map.entity.surf.RegionTabEntity;
import com.garmetro.map.entity.surf.SurfTabsResultEntity;
import com.garmetro.map.view.surf.SurfViewPageCellView;

import java.util.ArrayList;
import java.util.List;

/**
 * 日常游中标签分页adapter
 */

public final class SurfTabsPagerAdapter extends PagerAdapter {

    private String                        keyword;
    private List<SurfTabsResultEntity.SurfTabEntity> tabs;
    /**
     * Holds only pages that are instantiated; destroyItem removes each entry when its page is torn
     * down.
     */
    private SparseArray<SurfViewPageCellView>        cellViews;
    private SurfViewPageCellView.EventListener       listener;

    public SurfTabsPagerAdapter(SurfViewPageCellView.EventListener listener) {
        this.keyword = "";
        this.listener = listener;
        this.tabs = new ArrayList<SurfTabsResultEntity.SurfTabEntity>();
        this.cellViews = new SparseArray<SurfViewPageCellView>();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(container.getContext(), R.layout.cell_surf_view_pager, null);

        SurfViewPageCellView cellView =
                (SurfViewPageCellView) view.findViewById(R.id.surfViewPageCellView);
        cellView.setEventListener(listener);
        container.addView(view);

        // The cell is given the keyword alone, so its content does not depend on which tab sits at
        // this position.
        cellView.onSelectedTabChanged(keyword);
        cellViews.put(position, cellView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        cellViews.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and re-create every page on
        // notifyDataSetChanged, which is how a new keyword reaches existing cells.
        return POSITION_NONE;
    }

    /* logic */

    public void replaceData(RegionTabEntity region, String keyword) {
        this.keyword = keyword;
        List<SurfTabsResultEntity.SurfTabEntity> tabs = null;
        SurfTabsResultEntity result = region == null ? null : region.tabsResultEntity;
        if(result != null){
            tabs = result.tabs;
        }
        updateTabs(tabs);
    }

    private void updateTabs(List<SurfTabsResultEntity.SurfTabEntity> tabs) {
        this.tabs.clear();
        if(tabs != null){
            this.tabs.addAll(tabs);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns null for a position whose page has not been instantiated or was already destroyed.
     */
    public SurfViewPageCellView getCellView(int index) {
        return cellViews.get(index);
    }
}
