/*
 * Supplies guide pages to an indicator view pager. Each page is a prebuilt `GuidePageItemView`
 * returned as is, and each tab is the same indicator cell with no per-position content.
 */
package com.garmetro.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.view.GuidePageItemView;

import java.util.ArrayList;
import java.util.List;

public final class GuidePageAdapter extends com.shizhefei.view.indicator.IndicatorViewPager.IndicatorViewPagerAdapter {
    /**
     * Starts empty, so the pager shows no pages until `setData` is called.
     */
    private List<GuidePageItemView> guidePages = new ArrayList<>();

    @Override
    public final int getCount() {
        return this.guidePages.size();
    }

    @Override
    public final View getViewForTab(int n, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_guide_indicator, viewGroup, false);
        }
        return view;
    }

    /**
     * Replaces the contents with the given elements rather than keeping the caller's list, so
     * later edits to that list do not change the pages until `setData` runs again.
     */
    public final void setData(final List<GuidePageItemView> list) {
        this.guidePages.clear();
        this.guidePages.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public final View getViewForPage(int position, View view, ViewGroup viewGroup) {
        // Returns the stored page view itself and ignores the recycled view argument.
        return this.guidePages.get(position);
    }
}
