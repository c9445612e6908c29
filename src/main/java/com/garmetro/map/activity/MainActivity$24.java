/*
 * Forwards a tap on its view to the activity's openSearchbox; it holds no state besides the
 * activity reference.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$24 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$24(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        this.activity.openSearchbox();
    }
}
