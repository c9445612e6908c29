/*
 * Base for the tab fragments that MainActivity shows one at a time. Before each show, the activity
 * passes its bottom tab bar and shade through attachTabViews and then calls onBecomeActive. After
 * hiding a fragment it calls onBecomeInactive. Subclasses report their mode and may consume back
 * presses.
 */
package com.garmetro.map.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.view.main.MainBottomTabBars;

public abstract class BaseMainFragment extends BaseFragment {
    private MainBottomTabBars tabBars;
    private View tabShade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBecomeActive() {
    }

    public void onBecomeInactive() {
        // Only tabBars is cleared, and that is enough to make setTabBarsVisibility a no-op until
        // the activity attaches the views again on the next show.
        if (tabBars != null) {
            tabBars = null;
        }
    }

    final void attachTabViews(MainBottomTabBars tabBars, View tabShade) {
        this.tabBars = tabBars;
        this.tabShade = tabShade;
    }

    final void setTabBarsVisibility(int visibility) {
        if (tabBars == null) {
            return;
        }

        tabBars.setVisibility(visibility);
        tabShade.setVisibility(visibility);
    }

    public boolean handleBackPressed() {
        return false;
    }

    public abstract MainViewMode getMainViewMode();
}
