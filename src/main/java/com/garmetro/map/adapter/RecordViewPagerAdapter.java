/*
 * Supplies a fragment pager with pages from a caller-supplied list of record fragments, pairing
 * each page index with the title at the same index in a parallel list. The page count comes from
 * the titles list, so both lists must stay index-aligned and of equal length.
 */
package com.garmetro.map.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garmetro.map.fragment.RecordFragment;

import java.util.ArrayList;

/**
 * Adapter for the record view pager.
 */
public class RecordViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<RecordFragment> fragments;
    private ArrayList<String> titles;

    public RecordViewPagerAdapter(FragmentManager fm, ArrayList<RecordFragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        // Counting titles rather than fragments means a title with no fragment at that index would
        // fail in getItem.
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
