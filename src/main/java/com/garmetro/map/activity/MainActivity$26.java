/*
 * Tap handler that passes the click straight to MainActivity.access$6200 with the owning activity;
 * it keeps no state of its own.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$26 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$26(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        MainActivity.access$6200(this.activity);
    }
}
