/*
 * Pager adapter that serves a list of fragments by position, with the page count equal to the list
 * size. The list is held by reference, so the caller's list and the pager share it.
 */
package com.garmetro.map.adapter;

import androidx.fragment.app.Fragment;

import java.util.List;

public final class FragmentListPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<Fragment> fragments;

    @Override
    public final Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    public FragmentListPagerAdapter(androidx.fragment.app.FragmentManager supportFragmentManager, List<Fragment> list) {
        super(supportFragmentManager);
        this.fragments = list;
    }
}
