/*
 * Backs a fragment pager for the search screen with two caller-supplied parallel lists, one of
 * fragments and one of titles. Position n shows fragments[n] under titles[n], and the titles list
 * sets the page count, so both lists need the same length.
 */
package com.garmetro.map.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    public SearchPagerAdapter(@NonNull FragmentManager fm, @NonNull ArrayList<Fragment> fragments, @NonNull ArrayList<String> titles) {
        super(fm);

        // The lists are stored by reference, so later edits by the caller change what the pager
        // serves.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
