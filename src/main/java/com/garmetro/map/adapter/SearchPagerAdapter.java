package com.garmetro.map.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import androidx.annotation.ag;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    public SearchPagerAdapter(@ag FragmentManager fm, @ag ArrayList<Fragment> fragments, @ag ArrayList<String> titles) {
        super(fm);

        // The lists are kept by reference, so changes made to them later are seen by this adapter.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count follows titles, so fragments needs an entry for every title index or getItem
        // fails.
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
