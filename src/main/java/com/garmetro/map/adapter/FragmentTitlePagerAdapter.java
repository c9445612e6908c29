/*
 * Pager adapter that pairs `RecordListFragment` pages with tab titles at the same index.
 */
package com.garmetro.map.adapter;

import androidx.fragment.app.Fragment;

import com.garmetro.map.fragment.RecordListFragment;

import java.util.ArrayList;

public final class FragmentTitlePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private ArrayList<RecordListFragment> fragments;
    private ArrayList<String> titles;

    @Override
    public final Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    /**
     * The count comes from `titles`, so `fragments` needs at least as many entries as `titles`, or
     * `getItem` runs past its end.
     */
    @Override
    public final int getCount() {
        return this.titles.size();
    }

    public FragmentTitlePagerAdapter(androidx.fragment.app.FragmentManager supportFragmentManager, ArrayList<RecordListFragment> fragments, ArrayList<String> titles) {
        super(supportFragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // The tab label for a page is the title string stored at that same index.
        return this.titles.get(position);
    }
}
