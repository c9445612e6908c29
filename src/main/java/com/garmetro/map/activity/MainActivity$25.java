/*
 * Another tap handler that calls the activity's openSearchbox, so a second view can share the same
 * search-opening path.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$25 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$25(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        this.activity.openSearchbox();
    }
}
