/*
 * Backs a fragment tab pager with two caller-supplied lists matched by index, so page i shows the
 * fragment at i under the title at i. The page count comes from the titles list, so the fragments
 * list must be at least as long.
 */
package com.garmetro.map.adapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class FragmentTabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Both lists are kept by reference, so changing them later changes what the pager reports.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    public FragmentTabsAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);

        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }
}
