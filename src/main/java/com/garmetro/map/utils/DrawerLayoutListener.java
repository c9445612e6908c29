/*
 * Turns DrawerLayout callbacks into one "will open" or "will close" event per drawer movement.
 * onDrawerStateChanged raises a flag when the drawer starts settling, and the next onDrawerSlide
 * fires the event matching the drawer's current state and lowers the flag. Subclasses overriding
 * either callback must call super or the flag stops working.
 */
package com.garmetro.map.utils;

import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;

public abstract class DrawerLayoutListener implements DrawerLayout.DrawerListener {
    private DrawerLayout drawerLayout;
    /**
     * True only between a settling state change and the following slide callback.
     */
    private boolean isDragging;


    public DrawerLayoutListener(DrawerLayout drawerLayout) {
        this.isDragging = false;
        this.drawerLayout = drawerLayout;
    }

    @Override
    @androidx.annotation.CallSuper
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (this.isDragging) {
            // A drawer that is still open while sliding is moving toward closed, so the close
            // event fires.
            if (this.drawerLayout.isDrawerOpen(drawerView)) {
                this.onDrawerWillClose(drawerView);
            } else {
                this.onDrawerWillOpen(drawerView);
            }

            // Cleared so the remaining slide callbacks of the same movement fire nothing.
            this.isDragging = false;
        }

    }

    public abstract void onDrawerWillOpen(View drawerView);

    public abstract void onDrawerWillClose(View drawerView);

    @Override
    @androidx.annotation.CallSuper
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_SETTLING) {
            this.isDragging = true;
        }

    }
}
