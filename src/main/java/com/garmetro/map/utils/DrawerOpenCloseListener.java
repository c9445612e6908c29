/*
 * Turns drawer slide events into one will-open or will-close callback for each settle. A settling
 * state change arms a flag, and the next slide event reports the direction from whether the drawer
 * counts as open, then disarms the flag.
 */
package com.garmetro.map.utils;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public abstract class DrawerOpenCloseListener implements DrawerLayout.DrawerListener {
    private boolean dragging = false;
    private DrawerLayout drawerLayout;

    public DrawerOpenCloseListener(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (!dragging) {
            return;
        }
        // A drawer that is still fully open when settling begins is heading shut, so it reports
        // will-close.
        if (drawerLayout.isDrawerOpen(drawerView)) {
            onDrawerWillClose(drawerView);
        } else {
            onDrawerWillOpen(drawerView);
        }
        dragging = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_SETTLING) {
            dragging = true;
        }
    }

    public abstract void onDrawerWillOpen(View drawerView);

    public abstract void onDrawerWillClose(View drawerView);
}
